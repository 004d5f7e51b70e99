package unnamed;

/**
 * A rectangle of an .act file: an image module (the clip taken from a source image), or a box of a frame.
 */
public final class SourceRect {
	/**
	 * In pixels; width and height extend right and down from (x, y).
	 */
	public int x;
	public int y;
	public int width;
	public int height;
}
