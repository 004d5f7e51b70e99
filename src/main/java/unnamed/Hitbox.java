package unnamed;

public final class Hitbox {
	public short pointCount;
	public short[] xs;
	public short[] ys;
	public short[] zs;

	public Hitbox(short pointCount) {
		this.pointCount = pointCount;
		xs = new short[pointCount];
		ys = new short[pointCount];
		zs = new short[pointCount];
	}
}
