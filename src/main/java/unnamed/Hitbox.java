/*
 * Holds parallel per-step arrays of frame ids and two other shorts, each sized by stepCount.
 */
package unnamed;

public final class Hitbox {
	public short stepCount;
	public short[] frameIds;
	public short[] ys;
	public short[] zs;

	public Hitbox(short stepCount) {
		this.stepCount = stepCount;
		frameIds = new short[stepCount];
		ys = new short[stepCount];
		zs = new short[stepCount];
	}
}
