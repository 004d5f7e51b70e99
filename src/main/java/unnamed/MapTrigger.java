package unnamed;

/**
 * A map tile that runs a script when the player steps onto it (script opcode x19).
 */
public final class MapTrigger {
	/**
	 * Position in tiles, not pixels, as on the map grid.
	 */
	public int tileX;
	public int tileY;
	public String script;

	public MapTrigger(int tileX, int tileY, String script) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.script = script;
	}
}
