/*
 * Keeps a thread-synchronized amount for one item kind, capped at 99 by add, and draws the kind's
 * name with the amount six character widths to its right.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Counter {
	public int kind;
	private int amount;

	public Counter(int kind, int amount) {
		this.kind = kind;
		this.amount = amount;
	}

	public final short lookup(int index) {
		return PetGameCanvas.itemMatrix[kind][index];
	}

	
	public final synchronized int getAmount() {
		return amount;
	}
	
	public final synchronized void decrement() {
		--amount;
	}

	public final synchronized boolean isEmpty() {
		if (amount <= 0) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns the excess above 99, or -1 while below it; 95 + 7 leaves 99 and returns 3, and
	 * landing exactly on 99 returns 0.
	 */
	public final synchronized int add(int delta) {
		amount += delta;
		if (amount >= 99) {
			int spillover = amount - 99;
			amount = 99;
			return spillover;
		} else {
			return -1;
		}
	}

	public final void draw(Graphics graphics, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(PetGameCanvas.itemNames[kind], x, y, 0);
		graphics.drawString(new StringBuffer().append(amount).append("").toString(), x + 6 * PetGameCanvas.charWidth, y, 0);
	}
}
