package unnamed;

public final class FrameData {
	public short count;
	public byte[] types;
	public short[] partIndex;
	public byte[] flags;
	public short[] offsetX;
	public short[] offsetY;
	public SourceRect[] hitBoxes;
	public SourceRect[] attackBoxes;
	public SourceRect bounds;

	public FrameData(short count) {
		this.count = count;
		types = new byte[count];
		partIndex = new short[count];
		flags = new byte[count];
		offsetX = new short[count];
		offsetY = new short[count];
		bounds = new SourceRect();
	}
}
