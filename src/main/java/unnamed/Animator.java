/*
 * Wraps text to the box width minus 5 and draws the visible lines centred inside a frame. When the
 * wrapped text is taller than the box, scrollStep moves it upward each call and restarts it from
 * the bottom after the last line has passed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Animator {
	public String[] lines;
	public int width;
	public int height;
	public int lineHeight;
	public int scrollOffset;
	private int scrollSpeed;
	public Font font;
	private boolean scrolling;

	public Animator(String text, int width, int height, int lineHeight, int scrollSpeed, Font font) {
		if (text != null) {
			this.width = width;
			this.height = height;
			this.lineHeight = lineHeight;
			this.scrollSpeed = scrollSpeed;
			this.font = font;
			lines = GameUtil.wrapText(text, this.width - 5, this.font);
			scrollOffset = 0;
			// Scrolling starts one line below the top, so the first line enters from below.
			if (this.lineHeight * lines.length > this.height) {
				scrolling = true;
				scrollOffset = this.lineHeight;
			}
		}
	}

	public final void scrollStep() {
		if (scrolling) {
			scrollOffset -= scrollSpeed;
			// Once every line has moved above the top, the text restarts at the box's bottom edge.
			if (scrollOffset <= -lineHeight * lines.length) {
				scrollOffset = height;
			}
		}
	}

	public final void paint(Graphics graphics, int x, int y, int len1, int len2) {
		PetGameCanvas.drawFrame(graphics, x, y, width, height);
		graphics.setClip(x, y + 5, width, height - 10);
		graphics.setFont(font);
		// With lineHeight 20 and scrollOffset -45, the first visible line is 2; with height 100,
		// the last is 145 / 20 + 1 = 8, clamped to the last line index.
		int firstVisibleLine = -scrollOffset / lineHeight;
		if (firstVisibleLine < 0) {
			firstVisibleLine = 0;
		}

		int lastVisibleLine = (height - scrollOffset) / lineHeight + 1;
		if (lastVisibleLine > lines.length - 1) {
			lastVisibleLine = lines.length - 1;
		}

		for (int i = firstVisibleLine; i <= lastVisibleLine; ++i) {
			GameUtil.drawOutlinedString(graphics, lines[i], x + (width - font.stringWidth(lines[i])) / 2, y + 5 + lineHeight * i + scrollOffset, 0, -1);
		}
	}
}
