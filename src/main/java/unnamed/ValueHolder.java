/*
 * Holds a single int slot taken from the constructor.
 */
package unnamed;

public final class ValueHolder {
	int slot;

	public ValueHolder(int slot, String original, String key) {
		this.slot = slot;
	}
}
