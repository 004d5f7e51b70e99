package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionSprite {
	public Hitbox[] regions;
	public FrameData[] frames;
	public short regionCount;
	public short frameCount;
	private byte actionCount;
	private short[] actionFrameCounts;
	private SourceRect[][] actionParts;
	public int flipOffset;
	public int pivot;
	public Image[] images;

	private ActionSprite() {
	}

	/**
	 * 按图像名称数组加载图像，再读取动作文件。
	 */
	public static ActionSprite loadImages(String file, String[] imageNames, String[] paths) {
		Image[] sourceImages = new Image[imageNames.length];
		for (int i = 0; i < imageNames.length; i++) {
			if (paths == null) {
				sourceImages[i] = PetGameCanvas.loadImage(imageNames[i], 3, null);
			} else {
				sourceImages[i] = PetGameCanvas.loadImage(imageNames[i], 3, paths[i]);
			}
		}
		return loadResource(file, sourceImages);
	}

	/**
	 * 解压数据后按给定的图像数组读取动作。
	 */
	private static ActionSprite parse(byte[] data, Image[] sourceImages) {
		try {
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
			InputStream inputStream = "".getClass().getResourceAsStream(fileName);
			byte[] data = GameUtil.readAll(inputStream);
			return parse(data, sourceImages);
		} catch (Exception e) {
			GameUtil.printError(e);
		}
		return null;
	}

	private static ActionSprite read(InputStream inputStream, Image[] sourceImages) {
		ActionSprite actionSprite = new ActionSprite();

		try {
			DataInputStream inputStream2 = new DataInputStream(inputStream);
			actionSprite.actionCount = inputStream2.readByte();
			if (actionSprite.actionCount != sourceImages.length) {
				throw new Exception("Action Image Num Error");
			}
			actionSprite.actionFrameCounts = new short[actionSprite.actionCount];
			actionSprite.actionParts = new SourceRect[actionSprite.actionCount][];

			int index;
			int i;
			for (i = 0; i < actionSprite.actionCount; i++) {
				actionSprite.actionFrameCounts[i] = inputStream2.readShort();
				actionSprite.actionParts[i] = new SourceRect[actionSprite.actionFrameCounts[i]];

				for (index = 0; index < actionSprite.actionFrameCounts[i]; index++) {
					actionSprite.actionParts[i][index] = new SourceRect();
					actionSprite.actionParts[i][index].x = inputStream2.readShort();
					actionSprite.actionParts[i][index].y = inputStream2.readShort();
					actionSprite.actionParts[i][index].width = inputStream2.readByte() & 255;
					actionSprite.actionParts[i][index].height = inputStream2.readByte() & 255;
				}
			}

			actionSprite.frameCount = inputStream2.readShort();
			actionSprite.frames = new FrameData[actionSprite.frameCount];

			short frameBound;
			FrameData frameData;
			for (i = 0; i < actionSprite.frameCount; i++) {
				frameBound = (short) (inputStream2.readByte() & 255);
				actionSprite.frames[i] = new FrameData(frameBound);
				frameData = actionSprite.frames[i];

				int j;
				for (j = 0; j < frameData.count; j++) {
					frameData.types[j] = inputStream2.readByte();
					frameData.partIndex[j] = inputStream2.readShort();
					frameData.flags[j] = inputStream2.readByte();
					frameData.offsetX[j] = inputStream2.readShort();
					frameData.offsetY[j] = inputStream2.readShort();
				}

				if (inputStream2.readBoolean()) {
					j = inputStream2.readInt();
					frameData.hitBoxes = new SourceRect[j];

					for (int boxIndex = 0; boxIndex < j; ++boxIndex) {
						frameData.hitBoxes[boxIndex] = new SourceRect();
						frameData.hitBoxes[boxIndex].x = inputStream2.readShort();
						frameData.hitBoxes[boxIndex].y = inputStream2.readShort();
						frameData.hitBoxes[boxIndex].width = inputStream2.readShort();
						frameData.hitBoxes[boxIndex].height = inputStream2.readShort();
					}
				}

				if (inputStream2.readBoolean()) {
					j = inputStream2.readInt();
					frameData.attackBoxes = new SourceRect[j];

					for (int boxIndex = 0; boxIndex < j; ++boxIndex) {
						frameData.attackBoxes[boxIndex] = new SourceRect();
						frameData.attackBoxes[boxIndex].x = inputStream2.readShort();
						frameData.attackBoxes[boxIndex].y = inputStream2.readShort();
						frameData.attackBoxes[boxIndex].width = inputStream2.readShort();
						frameData.attackBoxes[boxIndex].height = inputStream2.readShort();
					}
				}

				frameData.bounds.x = inputStream2.readShort();
				frameData.bounds.y = inputStream2.readShort();
				frameData.bounds.width = inputStream2.readShort();
				frameData.bounds.height = inputStream2.readShort();
			}

			actionSprite.flipOffset = inputStream2.readByte() & 255;
			actionSprite.pivot = inputStream2.readByte() & 255;
			actionSprite.regionCount = inputStream2.readShort();
			actionSprite.regions = new Hitbox[actionSprite.regionCount];

			for (i = 0; i < actionSprite.regionCount; i++) {
				frameBound = (short) (inputStream2.readByte() & 255);
				actionSprite.regions[i] = new Hitbox(frameBound);
				Hitbox region = actionSprite.regions[i];

				for (index = 0; index < region.pointCount; index++) {
					region.xs[index] = inputStream2.readShort();
					region.ys[index] = inputStream2.readShort();
					region.zs[index] = inputStream2.readShort();
				}
			}

			inputStream2.close();
			actionSprite.images = sourceImages;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return actionSprite;
	}

	private void drawFrame(Graphics graphics, FrameData frameData, int screenX, int screenY, boolean mirrored) {
		if (frameData != null) {
			for (int i = 0; i < frameData.count; i++) {
				byte imageIndex = frameData.types[i];
				short partIndex = frameData.partIndex[i];
				if (imageIndex < actionCount && partIndex < actionFrameCounts[imageIndex]) {
					SourceRect sourcePart = actionParts[imageIndex][partIndex];
					int x = frameData.offsetX[i];
					int transform = frameData.flags[i];
					if (mirrored) {
						x = -frameData.offsetX[i] - sourcePart.width + flipOffset;
						transform = GameUtil.mapTransform(frameData.flags[i]);
					}

					if (images != null) {
						GameUtil.drawTransformedRegion(graphics, images[imageIndex], sourcePart.x, sourcePart.y, sourcePart.width, sourcePart.height, transform, screenX + x,
								screenY + frameData.offsetY[i]);
					}
				}
			}
		}

		graphics.setClip(0, 0, 240, 320);
	}

	public final void drawFrameAt(Graphics graphics, int frameIndex, int screenX, int screenY, boolean mirrored) {
		this.drawFrame(graphics, frames[frameIndex], screenX, screenY, mirrored);
		graphics.setClip(0, 0, 240, 320);
	}

	public final void drawRegion(Graphics graphics, int regionIndex, int frameIndex, int posX, int posY, boolean mirrored) {
		if (regionIndex < 0) {
			regionIndex = 0;
		} else if (regionIndex >= regions.length) {
			regionIndex = regions.length - 1;
		}

		if (frameIndex < 0) {
			frameIndex = 0;
		} else if (frameIndex >= regions[regionIndex].xs.length) {
			frameIndex = regions[regionIndex].xs.length - 1;
		}

		this.drawFrame(graphics, frames[regions[regionIndex].xs[frameIndex]], posX, posY, mirrored);
		graphics.setClip(0, 0, 240, 320);
	}

	public final int getRegionSize(int regionIndex) {
		if (regionIndex < 0) {
			regionIndex = 0;
		}

		if (regionIndex > regions.length - 1) {
			regionIndex = regions.length - 1;
		}

		return regions[regionIndex].pointCount;
	}
}
