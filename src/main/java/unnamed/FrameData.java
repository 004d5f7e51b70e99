/*
 * Holds one frame's pieces as parallel arrays sized by count, optional hit and attack box lists
 * that stay null unless set, and a bounds rectangle.
 */
package unnamed;

public final class FrameData {
	public short count;
	public byte[] imageIndex;
	public short[] partIndex;
	public byte[] transforms;
	public short[] offsetX;
	public short[] offsetY;
	public SourceRect[] hitBoxes;
	public SourceRect[] attackBoxes;
	public SourceRect bounds;

	public FrameData(short count) {
		this.count = count;
		imageIndex = new byte[count];
		partIndex = new short[count];
		transforms = new byte[count];
		offsetX = new short[count];
		offsetY = new short[count];
		bounds = new SourceRect();
	}
}
