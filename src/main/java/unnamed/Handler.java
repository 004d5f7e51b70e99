/*
 * Declares three no-argument callbacks: update, render and reset.
 */
package unnamed;

public interface Handler {

	void update();

	void render();

	void reset();
}
