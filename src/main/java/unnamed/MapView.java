package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current scene: a layer drawn under the actors, a layer drawn over them,
 * which tiles can be walked on, and the part of the map the camera shows.
 *
 * Map file: "/map" + the id given to script opcode x8 (x8(/01) reads "/map/01"). It is read raw
 * (not compressed) with DataInputStream, so numbers are big-endian:
 *
 *   UTF   tileset     name of the tile image, loaded as PetGameCanvas.loadImage("/" + tileset, 2, null),
 *                     i.e. the .p image "/map/<tileset>.p". Its cells of tileWidth x tileHeight are
 *                     numbered from 0, left to right, then top to bottom.
 *   u8    tileWidth   in pixels
 *   u8    tileHeight  in pixels
 *   u16   columns     map width in tiles
 *   u16   rows        map height in tiles
 *   u8[columns*rows]  lower layer, row after row: cell number, 255 = no tile (drawn under the actors)
 *   u8[columns*rows]  upper layer, row after row: cell number, 255 = no tile (drawn over the actors)
 *   u8[columns*rows]  passability, row after row: 0 = blocked, anything else = walkable
 *
 * Actors, the start position and the step-on triggers come from the map's script (x9, x11, x19).
 */
public final class MapView {
	/**
	 * Defaults until a map is read; loadMap takes the sizes from the file.
	 */
	int tileWidth = 16;
	int tileHeight = 16;
	int columns;
	private int rows;
	int pixelWidth;
	int pixelHeight;
	/** The lower layer must be drawn into the buffer again before the next paint. */
	boolean needsRedraw;
	/** Frames the map still shakes for (script x38); the canvas counts it down. */
	int shakeTimer;

	private final int viewWidth;
	private final int viewHeight;
	private int viewX;
	private int viewY;
	private Image tileset;
	private byte[] lowerLayer;
	private byte[] upperLayer;
	private byte[] passability;
	/** The lower layer as the camera sees it. */
	private final Image buffer;

	MapView(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		buffer = Image.createImage(viewWidth, viewHeight);
	}

	/** Reads the map file at path; firstLoad is false when a previous map must be freed first. */
	final void loadMap(String path, boolean firstLoad) {
		// The old arrays and image are dropped before collecting, so their memory can be freed
		// before the new map is allocated.
		if (!firstLoad) {
			tileset = null;
			lowerLayer = null;
			upperLayer = null;
			passability = null;
			GameUtil.collectGarbage();
		}
		// Zeroed first so a failed read leaves an empty map: the pixel sizes become 0 and
		// isTilePassable refuses every tile.
		columns = 0;
		rows = 0;
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream(path));
			String tilesetName = in.readUTF();
			tileWidth = in.readUnsignedByte();
			tileHeight = in.readUnsignedByte();
			int width = in.readUnsignedShort();
			int height = in.readUnsignedShort();
			lowerLayer = new byte[width * height];
			upperLayer = new byte[width * height];
			passability = new byte[width * height];
			in.readFully(lowerLayer);
			in.readFully(upperLayer);
			in.readFully(passability);
			// Set only after all three layers are read in full, so paintLayer never indexes past a
			// short array.
			columns = width;
			rows = height;
			tileset = PetGameCanvas.loadImage(new StringBuffer().append('/').append(tilesetName).toString(), 2, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Example: 40 columns of 16 px give pixelWidth 640.
		pixelWidth = columns * tileWidth;
		pixelHeight = rows * tileHeight;
		needsRedraw = true;
	}

	/** Moves the camera so that map pixel (x, y) is at the top left of the view. */
	final void scrollTo(int x, int y) {
		// Only a real move forces the buffer to be drawn again.
		if (x != viewX || y != viewY) {
			viewX = x;
			viewY = y;
			needsRedraw = true;
		}
	}

	/** Draws the lower layer (under the actors) with the view's top left at (x, y). */
	final void paintLowerLayer(Graphics g, int x, int y) {
		// The lower layer is cached in buffer and redrawn only after a scroll or a new map. A
		// shake shifts the finished buffer instead of redrawing it.
		if (needsRedraw) {
			Graphics bufferGraphics = buffer.getGraphics();
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
			paintLayer(bufferGraphics, lowerLayer, 0, 0);
			needsRedraw = false;
		}
		g.drawImage(buffer, x + shakeOffset(), y, GameUtil.anchor);
	}

	/** Draws the upper layer (over the actors) with the view's top left at (x, y). */
	final void paintUpperLayer(Graphics g, int x, int y) {
		paintLayer(g, upperLayer, x + shakeOffset(), y);
	}

	private int shakeOffset() {
		if (shakeTimer <= 0) {
			return 0;
		}
		// Alternates with the countdown: timer 4, 3, 2 give +2, -2, +2.
		return (shakeTimer & 1) == 0 ? 2 : -2;
	}

	private void paintLayer(Graphics g, byte[] layer, int x, int y) {
		if (tileset == null || layer == null) {
			return;
		}
		// Only tiles touching the view are drawn: start at the tile holding the view's corner
		// (never below 0), stop past the view's far edge or the map's.
		for (int row = Math.max(0, viewY / tileHeight); row < rows && row * tileHeight < viewY + viewHeight; row++) {
			for (int column = Math.max(0, viewX / tileWidth); column < columns && column * tileWidth < viewX + viewWidth; column++) {
				int cell = layer[row * columns + column] & 255;
				if (cell != 255) {
					GameUtil.drawFrame(g, tileset, cell, tileWidth, tileHeight, 0, x + column * tileWidth - viewX, y + row * tileHeight - viewY);
				}
			}
		}
		// Leaves g clipped to the whole view for whatever is drawn next.
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	/** Whether tile (tileX, tileY) can be walked on; outside the map it cannot. */
	final boolean isTilePassable(int tileX, int tileY) {
		return tileX >= 0 && tileY >= 0 && tileX < columns && tileY < rows && passability[tileY * columns + tileX] != 0;
	}

	/** Whether map pixel (x, y) lies on a walkable tile. */
	final boolean isWalkableAt(int x, int y) {
		// Negative pixels are refused before dividing, since -1 / 16 is 0 in Java and would land
		// in column 0.
		return x >= 0 && y >= 0 && isTilePassable(x / tileWidth, y / tileHeight);
	}

	/** Makes tile (tileX, tileY) walkable or blocked (script opcode x49). */
	final void setTile(int tileX, int tileY, boolean walkable) {
		if (tileX >= 0 && tileY >= 0 && tileX < columns && tileY < rows) {
			// Only passability changes; the drawn tiles stay as they are.
			passability[tileY * columns + tileX] = (byte) (walkable ? 1 : 0);
		}
	}
}
