/*
 * Shows a browsable gallery of 30 species, each with a looping animation, a name, a type icon and
 * a scrolling description. The constructor loads one action sprite per species from the EnemyData
 * tables, plus shared menu art. paint advances the animation and text scroll on every call, while
 * handleInput moves the static selection with wraparound and rewraps the description. dispose
 * drops every image and sprite reference, and paint needs the constructor's loads to have run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	private Image background;
	private Image buffImage;
	private ActionSprite[] actions;
	private String[] titles;
	private String[] descriptions;
	private ActionSprite menuAction = null;
	private Image blackImage;
	/**
	 * Static, so the selection is shared by every instance; the constructor puts it back to 0.
	 */
	private static int selected = 0;
	private int animTick = 0;
	private String[] wrappedText;
	private int textScroll;
	private int[] types;

	public MenuScreen() {
		// Sized for exactly 30 species; handleInput wraps the selection at 0 and 29 to match.
		actions = new ActionSprite[30];
		titles = new String[30];
		descriptions = new String[30];
		types = new int[30];
		MenuScreen.selected = 0;
		textScroll = 0;

		for (int index = 0; index < actions.length; ++index) {
			// Column 9 of the species table becomes the type, which paint uses to pick a cell from
			// the buff image strip.
			types[index] = PetGameCanvas.enemyTable[index][9];
			titles[index] = EnemyData.names[index];
			descriptions[index] = EnemyData.descriptions[index];
			String[] actionParts = GameUtil.splitByChar(EnemyData.actionArgs[index], ';');
			// Each species' argument string is split on ';' into image names, whose count must
			// match the image count stored in its action file.
			actions[index] = ActionSprite.loadImages(new StringBuffer().append("/action/").append(EnemyData.actionNames[index]).append(".act").toString(), actionParts, null);
		}

		blackImage = PetGameCanvas.loadImage("ui_black", 3, null);
		if (menuAction == null) {
			Image[] images = new Image[2];
			images[0] = PetGameCanvas.loadImage("ui_caidan", 3, null);
			images[1] = PetGameCanvas.loadImage("UI_text", 3, null);
			menuAction = ActionSprite.loadResource("/action/ui_menu.act", images);
		}

		if (background == null) {
			background = PetGameCanvas.loadImage("cg_3", 3, null);
		}

		if (buffImage == null) {
			buffImage = PetGameCanvas.loadImage("buff", 3, null);
		}

		// Descriptions are prefixed with four spaces and wrapped at 160 pixels; only the first is
		// prepared here, and refreshText redoes it when the selection changes.
		wrappedText = GameUtil.wrapWords(new StringBuffer().append("    ").append(descriptions[0]).toString(), 160, PetGameCanvas.smallFont);
	}

	public final void paint(Graphics graphics) {
		++textScroll;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(background, 0, 2, 0);
		graphics.drawImage(blackImage, 120, 160, 3);
		menuAction.drawActionFrame(graphics, 7, 0, 240 + menuAction.width >> 1, 281, false);
		++animTick;
		// Each frame is shown for two paints, since animTick / 2 is the frame index; it loops
		// after the sprite's last frame.
		if (animTick / 2 > actions[selected].frameCount - 1) {
			animTick = 0;
		}

		actions[selected].drawFrameAt(graphics, animTick / 2, 115, 140, false);
		GameUtil.drawOutlinedString(graphics, titles[selected], 120 - PetGameCanvas.smallFont.stringWidth(titles[selected]) / 2, 153, -1, 0);
		// A 10 by 13 clip just left of the title shows one cell of the buff strip; shifting the
		// image left by 10 times the type brings that type's cell into the window.
		graphics.setClip(120 - PetGameCanvas.smallFont.stringWidth(titles[selected]) / 2 - 10, 156, 10, 13);
		graphics.drawImage(buffImage, 120 - PetGameCanvas.smallFont.stringWidth(titles[selected]) / 2 - 10 - 10 * types[selected], 156, 0);
		graphics.setClip(35, 179, 176, 85);
		graphics.setColor(16711935);
		graphics.fillRect(35, 179, 170, 85);

		int i;
		for (i = 0; i < wrappedText.length; ++i) {
			// Lines start below the clipped box and rise one pixel per paint, 20 pixels apart.
			GameUtil.drawOutlinedString(graphics, wrappedText[i], 37, 249 + (i + 1) * 20 - textScroll, -1, 0);
		}

		graphics.setClip(0, 0, 240, 320);
		// The scroll restarts once it passes 40 pixels per wrapped line, so longer descriptions
		// scroll for longer.
		if (textScroll > wrappedText.length * 40) {
			textScroll = 0;
		}

	}

	public final void handleInput() {
		// Up and left both step back and down and right both step forward, wrapping between 0 and
		// 29.
		if (PetGameCanvas.isUpPressed() || PetGameCanvas.isLeftPressed()) {
			--selected;
			if (selected < 0) {
				selected = 29;
			}

			refreshText();
		} else if (PetGameCanvas.isDownPressed() || PetGameCanvas.isRightPressed()) {
			++selected;
			if (selected > 29) {
				selected = 0;
			}

			refreshText();
		}
	}

	/**
	 * After this every array entry is null, so the object cannot be painted again.
	 */
	public final void dispose() {
		for (int index = 0; index < actions.length; ++index) {
			actions[index].images = null;
			actions[index] = null;
			titles[index] = null;
			descriptions[index] = null;
		}

		if (menuAction != null) {
			this.menuAction.images = null;
			this.menuAction = null;
		}

		types = null;
		blackImage = null;
		buffImage = null;
		background = null;
	}

	/**
	 * Resets the scroll so the new description starts again from below the box.
	 */
	private void refreshText() {
		textScroll = 0;
		wrappedText = GameUtil.wrapWords(new StringBuffer().append("    ").append(descriptions[selected]).toString(), 160, PetGameCanvas.smallFont);
	}
}
