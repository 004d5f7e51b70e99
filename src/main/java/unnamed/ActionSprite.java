/*
 * Builds an animated sprite from a compressed binary action resource and a matching array of
 * images, then draws single frames or steps of actions from it. loadImages loads the images and
 * calls loadResource, which reads the bytes; parse decompresses them and read turns them into
 * tables. The tables are source rectangles cut from each image, frames made of placed pieces, and
 * actions that list frame indices per step. Drawing looks up each piece's rectangle, optionally
 * mirrors it around the sprite width, and always ends by resetting the clip to a fixed 240 by 320
 * rectangle.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionSprite {
	/**
	 * One entry per action; each step's frameIds value indexes into frames.
	 */
	public Hitbox[] actions;
	public FrameData[] frames;
	public short actionCount;
	public short frameCount;
	/**
	 * Must equal the number of images supplied; read rejects a mismatch before reading anything
	 * else.
	 */
	private byte imageCount;
	private short[] partCounts;
	/**
	 * Source rectangles per image: parts[imageIndex][partIndex] is the region cut from
	 * images[imageIndex], and partCounts holds each row's length for bounds checks.
	 */
	private SourceRect[][] parts;
	public int width;
	public int height;
	/**
	 * Set only after the whole resource has been read, and cleared by owners on dispose; drawing
	 * skips every piece while it is null.
	 */
	public Image[] images;

	private ActionSprite() {
	}

	/**
	 * 按图像名称数组加载图像，再读取动作文件。
	 */
	public static ActionSprite loadImages(String file, String[] imageNames, String[] paths) {
		Image[] sourceImages = new Image[imageNames.length];
		for (int i = 0; i < imageNames.length; i++) {
			// A null paths array means no image gets a path; otherwise paths must be at least as
			// long as imageNames.
			if (paths == null) {
				sourceImages[i] = PetGameCanvas.loadImage(imageNames[i], 3, null);
			} else {
				sourceImages[i] = PetGameCanvas.loadImage(imageNames[i], 3, paths[i]);
			}
		}
		// Image order matters: each frame piece refers to an image by its position in this array.
		return loadResource(file, sourceImages);
	}

	/**
	 * 解压数据后按给定的图像数组读取动作。
	 */
	private static ActionSprite parse(byte[] data, Image[] sourceImages) {
		try {
			// Any failure in decompressing or reading is printed and yields null instead of a
			// sprite.
			byte[] decompressedData = Decompressor.decompress(data);
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(decompressedData);
			return read(byteInputStream, sourceImages);
		} catch (Exception e) {
			GameUtil.printError(e);
		}
		return null;
	}

	// 从资源文件读取动作数据
	public static ActionSprite loadResource(String fileName, Image[] sourceImages) {
		try {
			// The resource is looked up through the String class, so fileName is resolved from the
			// classpath root when it begins with a slash.
			InputStream inputStream = "".getClass().getResourceAsStream(fileName);
			byte[] data = GameUtil.readAll(inputStream);
			return parse(data, sourceImages);
		} catch (Exception e) {
			GameUtil.printError(e);
		}
		return null;
	}

	/**
	 * Reads the stream in a fixed order: image count, per-image part rectangles, frames with their
	 * pieces, optional hit boxes, optional attack boxes and bounds, then sprite width and height,
	 * then actions. On an exception the stack trace is printed and the partly filled sprite is
	 * still returned, with images left null.
	 */
	private static ActionSprite read(InputStream inputStream, Image[] sourceImages) {
		ActionSprite actionSprite = new ActionSprite();

		try {
			DataInputStream in = new DataInputStream(inputStream);
			actionSprite.imageCount = in.readByte();
			if (actionSprite.imageCount != sourceImages.length) {
				throw new Exception("Action Image Num Error");
			}
			actionSprite.partCounts = new short[actionSprite.imageCount];
			actionSprite.parts = new SourceRect[actionSprite.imageCount][];

			int index;
			int i;
			for (i = 0; i < actionSprite.imageCount; i++) {
				actionSprite.partCounts[i] = in.readShort();
				actionSprite.parts[i] = new SourceRect[actionSprite.partCounts[i]];

				for (index = 0; index < actionSprite.partCounts[i]; index++) {
					actionSprite.parts[i][index] = new SourceRect();
					actionSprite.parts[i][index].x = in.readShort();
					actionSprite.parts[i][index].y = in.readShort();
					// Part width and height are stored as unsigned bytes, so each is 0 to 255; x
					// and y are signed shorts.
					actionSprite.parts[i][index].width = in.readByte() & 255;
					actionSprite.parts[i][index].height = in.readByte() & 255;
				}
			}

			actionSprite.frameCount = in.readShort();
			actionSprite.frames = new FrameData[actionSprite.frameCount];

			short count;
			FrameData frameData;
			for (i = 0; i < actionSprite.frameCount; i++) {
				// The piece count is an unsigned byte, so a frame holds 0 to 255 pieces.
				count = (short) (in.readByte() & 255);
				actionSprite.frames[i] = new FrameData(count);
				frameData = actionSprite.frames[i];

				int j;
				for (j = 0; j < frameData.count; j++) {
					frameData.imageIndex[j] = in.readByte();
					frameData.partIndex[j] = in.readShort();
					frameData.transforms[j] = in.readByte();
					frameData.offsetX[j] = in.readShort();
					frameData.offsetY[j] = in.readShort();
				}

				// A boolean flag precedes each box list; when it is false the array stays null.
				// The count that follows is a full int.
				if (in.readBoolean()) {
					j = in.readInt();
					frameData.hitBoxes = new SourceRect[j];

					for (int boxIndex = 0; boxIndex < j; ++boxIndex) {
						frameData.hitBoxes[boxIndex] = new SourceRect();
						frameData.hitBoxes[boxIndex].x = in.readShort();
						frameData.hitBoxes[boxIndex].y = in.readShort();
						frameData.hitBoxes[boxIndex].width = in.readShort();
						frameData.hitBoxes[boxIndex].height = in.readShort();
					}
				}

				if (in.readBoolean()) {
					j = in.readInt();
					frameData.attackBoxes = new SourceRect[j];

					for (int boxIndex = 0; boxIndex < j; ++boxIndex) {
						frameData.attackBoxes[boxIndex] = new SourceRect();
						frameData.attackBoxes[boxIndex].x = in.readShort();
						frameData.attackBoxes[boxIndex].y = in.readShort();
						frameData.attackBoxes[boxIndex].width = in.readShort();
						frameData.attackBoxes[boxIndex].height = in.readShort();
					}
				}

				frameData.bounds.x = in.readShort();
				frameData.bounds.y = in.readShort();
				frameData.bounds.width = in.readShort();
				frameData.bounds.height = in.readShort();
			}

			// Width is also used as the mirror axis in drawFrame.
			actionSprite.width = in.readByte() & 255;
			actionSprite.height = in.readByte() & 255;
			actionSprite.actionCount = in.readShort();
			actionSprite.actions = new Hitbox[actionSprite.actionCount];

			// Each action's step count is an unsigned byte, followed by three shorts per step.
			for (i = 0; i < actionSprite.actionCount; i++) {
				count = (short) (in.readByte() & 255);
				actionSprite.actions[i] = new Hitbox(count);
				Hitbox region = actionSprite.actions[i];

				for (index = 0; index < region.stepCount; index++) {
					region.frameIds[index] = in.readShort();
					region.ys[index] = in.readShort();
					region.zs[index] = in.readShort();
				}
			}

			in.close();
			// Assigned last, so a sprite whose read failed part way has no images and draws
			// nothing.
			actionSprite.images = sourceImages;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return actionSprite;
	}

	/**
	 * Pieces whose image or part index is out of range are skipped. When mirrored, x becomes width
	 * - offsetX - partWidth; for width 60, offsetX 10 and part width 20, x is 30 instead of 10,
	 * and the transform is mirrored too.
	 */
	private void drawFrame(Graphics graphics, FrameData frameData, int screenX, int screenY, boolean mirrored) {
		if (frameData != null) {
			for (int i = 0; i < frameData.count; i++) {
				byte imageIndex = frameData.imageIndex[i];
				short partIndex = frameData.partIndex[i];
				if (imageIndex < imageCount && partIndex < partCounts[imageIndex]) {
					SourceRect sourcePart = parts[imageIndex][partIndex];
					int x = frameData.offsetX[i];
					int transform = frameData.transforms[i];
					if (mirrored) {
						x = -frameData.offsetX[i] - sourcePart.width + width;
						transform = GameUtil.mirrorTransform(frameData.transforms[i]);
					}

					if (images != null) {
						GameUtil.drawTransformedRegion(graphics, images[imageIndex], sourcePart.x, sourcePart.y, sourcePart.width, sourcePart.height, transform, screenX + x,
								screenY + frameData.offsetY[i]);
					}
				}
			}
		}

		// The clip is reset even for a null frame, so callers get a known clip afterwards.
		graphics.setClip(0, 0, 240, 320);
	}

	public final void drawFrameAt(Graphics graphics, int frameIndex, int screenX, int screenY, boolean mirrored) {
		this.drawFrame(graphics, frames[frameIndex], screenX, screenY, mirrored);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Both indices are clamped rather than rejected: an action index of 9 with 5 actions draws
	 * action 4, and a step past the end draws the last step.
	 */
	public final void drawActionFrame(Graphics graphics, int regionIndex, int frameIndex, int posX, int posY, boolean mirrored) {
		if (regionIndex < 0) {
			regionIndex = 0;
		} else if (regionIndex >= actions.length) {
			regionIndex = actions.length - 1;
		}

		if (frameIndex < 0) {
			frameIndex = 0;
		} else if (frameIndex >= actions[regionIndex].frameIds.length) {
			frameIndex = actions[regionIndex].frameIds.length - 1;
		}

		// The step's frameIds value selects the frame; it is not range-checked against frames.
		this.drawFrame(graphics, frames[actions[regionIndex].frameIds[frameIndex]], posX, posY, mirrored);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Returns the step count of the clamped action, so negative or too large indices give the
	 * first or last action's length.
	 */
	public final int getActionLength(int regionIndex) {
		if (regionIndex < 0) {
			regionIndex = 0;
		}

		if (regionIndex > actions.length - 1) {
			regionIndex = actions.length - 1;
		}

		return actions[regionIndex].stepCount;
	}
}
