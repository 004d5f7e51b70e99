/*
 * Lays out a grid of text cells, draws them with the current selection highlighted, and turns key
 * presses into selection moves reported to the game canvas. setup measures the widest item to size
 * cells and counts rows. paint draws the rows from topRow on, and update moves selected and
 * scrolls topRow so the selection stays in view. Only the menu held in the static activeMenu shows
 * its selection highlight and blink, and each key press calls onCommand with an action code and
 * the selected index. While the trade dialog is shown, left and right change the trade amount
 * instead.
 */
package unnamed;

import com.dorvotro.client.GameMidlet;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {
	/**
	 * Set by the constructor and by activate, so the most recently built or activated menu is the
	 * only one that draws its selection.
	 */
	private static ListMenu activeMenu;
	public String[] items;
	private int itemCount;
	private int x;
	private int y;
	private int rows;
	private int columns;
	private int cellWidth;
	private int cellHeight;
	private int drawState = 0;
	private int outlineColor = 16751291;
	private int selected = -1;
	private int topRow;
	private int rowCount;
	public boolean selectionVisible = true;
	public boolean leftAligned;
	boolean plain;
	boolean framed;
	boolean filled;
	boolean textHidden;
	int tag;

	/**
	 * The constructor lays items out in a single column and widens cells to minWidth when the
	 * items are narrower.
	 */
	public ListMenu(String[] items, int x, int y, int rows, int height, int minWidth) {
		this.items = items;
		setup((this.items == null) ? 0 : this.items.length, x, y, rows, 1);
		if (this.cellWidth < minWidth) {
			this.cellWidth = minWidth;
		}

		this.topRow = 0;
		this.selected = 0;
		activeMenu = this;
	}

	/**
	 * Cell width is the widest item plus 2. rowCount rounds up: 7 items in 3 columns gives 7 / 3 =
	 * 2, and since 2 * 3 < 7 it becomes 3.
	 */
	private void setup(int count, int x, int y, int rows, int columns) {
		this.x = x;
		this.y = y;
		this.rows = rows;
		this.columns = columns;
		cellWidth = 0;
		if (items != null) {
			for (int index = 0; index < items.length; index++) {
				if (PetGameCanvas.smallFont.stringWidth(items[index]) > cellWidth) {
					cellWidth = PetGameCanvas.smallFont.stringWidth(items[index]);
				}
			}
		}

		cellWidth = cellWidth + 2;
		cellHeight = PetGameCanvas.fontHeight;
		itemCount = count;
		rowCount = count / this.columns;
		if (rowCount * this.columns < count) {
			++rowCount;
		}
	}

	/**
	 * Action codes are 0 for confirm, 1 for left, 2 for right, 3 for up and 4 for down; the index
	 * is -1 when nothing valid is selected.
	 */
	private void fireEvent(int action, int index) {
		GameMidlet.gameCanvas.onCommand(this, action, index);
	}

	public final void activate() {
		activeMenu = this;
	}

	public final void centerX() {
		// Centres the grid's total width inside the canvas area and counts from its left margin.
		this.x = PetGameCanvas.marginLeft + (PetGameCanvas.areaWidth - cellWidth * columns) / 2;
	}

	public final void centerY() {
		this.y = PetGameCanvas.marginTop + (PetGameCanvas.areaHeight - cellHeight * rows) / 2;
	}

	public final void paint(Graphics graphics) {
		// Plain menus pack rows with no gap and skip cell boxes and arrows.
		int gap = 5;
		if (plain) {
			gap = 0;
		}

		if (filled) {
			graphics.setColor(16751291);
			graphics.fillRect(0, 0, 240, 320);
		}

		if (framed) {
			// The frame extends beyond the grid on each side and is clamped to 240 by 320 and to
			// non-negative corners.
			int frameWidth = cellWidth * columns + 25;
			int frameHeight = (cellHeight + gap) * rows - gap + 25;
			PetGameCanvas.drawFrame(graphics, x - 12 < 0 ? 0 : x - 12, y - 12 < 0 ? 0 : y - 12, frameWidth > 240 ? 240 : frameWidth, frameHeight > 320 ? 320 : frameHeight);
		}

		if (Menu.arrowImage != null && !plain) {
			graphics.setClip(120 - Menu.arrowImage.getWidth() / 4, y + -(cellHeight + gap), Menu.arrowImage.getWidth() / 2, Menu.arrowImage.getHeight() + 5);
			graphics.drawImage(Menu.arrowImage, 120 - Menu.arrowImage.getWidth() / 4, y + -(cellHeight + gap) + 5, 0);
		}

		// Draws the visible rows topRow through topRow + rows - 1. Cell index is row * columns +
		// column, and cells past the last item are skipped.
		for (int row = topRow; row < topRow + rows; ++row) {
			for (int column = 0; column < columns; ++column) {
				int cellX = x + cellWidth * column;
				int cellY = y + (cellHeight + gap) * (row - topRow);
				int index = row * columns + column;
				if (items != null) {
					graphics.setColor(0);
					if (selectionVisible && selected == index && activeMenu == this) {
						graphics.setColor(16627200);
						graphics.setClip(cellX - 3, cellY - 3, cellWidth + 6, cellHeight + 6);
						graphics.drawRect(cellX - 2, cellY - 2, cellWidth + 3, cellHeight + 3);
						graphics.setColor(3488557);
						graphics.drawRect(cellX - 3, cellY - 3, cellWidth + 5, cellHeight + 5);
						graphics.setClip(x, y, cellWidth, cellHeight);
					}

					if (index < items.length) {
						if (!plain) {
							// The selected cell blinks through PetGameCanvas.frameCounter: at 2
							// and at 1 it uses the first colour and counts down, and at 0 it stays
							// on the second colour until something sets the counter again.
							if (selected == index && activeMenu == this) {
								if (PetGameCanvas.frameCounter == 2) {
									graphics.setColor(0);
									PetGameCanvas.frameCounter = 1;
								} else if (PetGameCanvas.frameCounter == 1) {
									graphics.setColor(0);
									PetGameCanvas.frameCounter = 0;
								} else {
									graphics.setColor(8936755);
								}
							} else {
								graphics.setColor(12227170);
							}

							graphics.setClip(cellX - 1, cellY - 1, cellWidth + 2, cellHeight + 2);
							graphics.drawRect(cellX - 1, cellY - 1, cellWidth + 1, cellHeight + 1);
							graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
						}

						graphics.setFont(PetGameCanvas.smallFont);
						if (leftAligned) {
							graphics.setClip(cellX + 5, cellY + (cellHeight - PetGameCanvas.smallFont.getHeight() >> 1), cellWidth, cellHeight);
							GameUtil.drawOutlinedString(graphics, items[index], cellX + 5, cellY + (cellHeight - PetGameCanvas.smallFont.getHeight() >> 1), 0, outlineColor);
						} else if (!textHidden) {
							graphics.setClip(cellX + (cellWidth - PetGameCanvas.smallFont.stringWidth(items[index]) >> 1) - 1, cellY + (cellHeight - PetGameCanvas.smallFont.getHeight() >> 1), cellWidth, cellHeight);
							GameUtil.drawOutlinedString(graphics, items[index], cellX + (cellWidth - PetGameCanvas.smallFont.stringWidth(items[index]) >> 1) - 1,
									cellY + (cellHeight - PetGameCanvas.smallFont.getHeight() >> 1), 0, outlineColor);
						}

						drawState = 0;
					}
				}
			}
		}

		if (Menu.arrowImage != null && !plain) {
			graphics.setClip(120 - Menu.arrowImage.getWidth() / 4, y + (cellHeight + gap) * rows, Menu.arrowImage.getWidth() / 2, Menu.arrowImage.getHeight());
			graphics.drawImage(Menu.arrowImage, 120 - 3 * Menu.arrowImage.getWidth() / 4, y + (cellHeight + gap) * rows, 0);
		}
	}

	public final int getSelectedIndex() {
		// Returns -1 for an empty menu or a selection past the last item.
		return itemCount > 0 && selected < itemCount ? selected : -1;
	}

	public final void update() {
		if (selectionVisible) {
			if (PetGameCanvas.isConfirmPressed() && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount)) {
				fireEvent(0, getSelectedIndex());
			}

			// Left moves one row up, scrolling when the selection sits on the top visible row; on
			// the first row it wraps to the last row's same column. With 8 items in 3 columns,
			// selecting 0 gives column 0 and last column 7 % 3 = 1, so the selection becomes 7 + 0
			// - 1 = 6.
			if (PetGameCanvas.isLeftPressed()) {
				if (Menu.tradeDialogVisible) {
					// The trade amount stays between 0 and 99: left raises it and right lowers it.
					PetGameCanvas.tradeAmount = PetGameCanvas.tradeAmount >= 99 ? 99 : ++PetGameCanvas.tradeAmount;
				} else {
					System.out.println(new StringBuffer().append("allLine:").append(rowCount).toString());
					if (rowCount > 1) {
						if (topRow > 0 && selected / columns - topRow <= 0) {
							--topRow;
						}

						if (selected >= columns) {
							selected -= columns;
						} else {
							// 从第一行跳到最后一行的同一列
							int column = selected % columns;
							int lastColumn = (itemCount - 1) % columns;
							if (column >= lastColumn) {
								selected = itemCount - 1;
							} else {
								selected = itemCount - 1 + column - lastColumn;
							}

							// After wrapping to the bottom, the view shows the last full page, or
							// starts at 0 when all rows fit.
							if (rows > rowCount) {
								topRow = 0;
							} else {
								topRow = rowCount - rows;
							}
						}
					}

					fireEvent(1, getSelectedIndex());
				}
			}

			if (PetGameCanvas.isRightPressed()) {
				if (Menu.tradeDialogVisible) {
					PetGameCanvas.tradeAmount = PetGameCanvas.tradeAmount <= 0 ? 0 : --PetGameCanvas.tradeAmount;
				} else {
					if (rowCount > 1) {
						// Right scrolls when the selection is on the last visible row and more
						// rows lie below, then moves one row down; past the end it returns to the
						// first row's same column and scrolls to the top.
						if (rowCount - topRow > rows && selected / columns - topRow >= rows - 1) {
							++topRow;
						}

						selected += columns;
						if (selected > itemCount - 1) {
							topRow = 0;
							selected %= columns;
						}
					}

					fireEvent(2, getSelectedIndex());
				}
			}

			if (PetGameCanvas.isUpPressed()) {
				// Up and down step through cells one at a time only when there is more than one
				// column, wrapping at either end; they fire their event either way.
				if (columns > 1) {
					if (selected > 0) {
						--selected;
						if (selected % columns == columns - 1 && rowCount > rows && selected / columns - topRow <= rows / 2 && topRow > 0) {
							--topRow;
						}
					} else {
						selected = itemCount - 1;
						if (rowCount > rows) {
							topRow = rowCount - rows;
						} else {
							topRow = 0;
						}
					}
				}

				fireEvent(3, getSelectedIndex());
			}

			if (PetGameCanvas.isDownPressed()) {
				if (columns > 1) {
					if (selected < itemCount - 1) {
						++selected;
						// Down scrolls once the selection reaches the middle of the visible rows
						// and more rows lie below.
						if (rowCount - topRow > rows && selected / columns - topRow >= rows / 2) {
							++topRow;
						}
					} else {
						selected = 0;
						topRow = 0;
					}
				}

				fireEvent(4, getSelectedIndex());
			}
		}
	}
}
