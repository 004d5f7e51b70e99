/*
 * Creates a battle sprite from the species tables held in the static arrays, either copying a
 * pet's name and stats or building enemy stats from the species table scaled by the current enemy
 * level. The side chosen by isEnemy picks between two resource name variants, and the pet or its
 * absence picks the starting position.
 */
package unnamed;

public final class EnemyData extends Sprite {
	public int maxHp;
	public int maxMp;
	int[] stats = new int[14];
	static int speciesCount;
	static String[] actionNames;
	static String[] actionArgs;
	static String[] names;
	static String[] descriptions;

	public EnemyData(Pet pet, int spriteId, boolean isEnemy) {
		super(spriteId);
		String actionName = actionNames[this.spriteId];
		String actionArg = actionArgs[this.spriteId];
		// For the non-enemy side, the first "_a_" in both the action name and the argument is
		// replaced with "_b_" to pick the other sprite variant.
		if (!isEnemy) {
			this.loadSprite(GameUtil.replaceFirst(actionName, "_a_", "_b_"), GameUtil.replaceFirst(actionArg, "_a_", "_b_"));
		} else {
			this.loadSprite(actionName, actionArg);
		}

		if (pet != null) {
			this.name = pet.name;

			// All 14 stats are copied from the pet, along with its maximum HP and MP.
			for (int i = 0; i < 14; ++i) {
				this.stats[i] = pet.stats[i];
			}

			this.maxHp = pet.maxHp;
			this.maxMp = pet.maxMp;
			this.x = 60;
			this.y = 250;
		} else {
			this.name = names[this.spriteId];
			this.x = 280;
			this.y = 140;
			this.stats[0] = PetGameCanvas.enemyValue(this.spriteId, 2);
			this.stats[1] = PetGameCanvas.enemyValue(this.spriteId, 3);
			this.stats[2] = PetGameCanvas.enemyValue(this.spriteId, 4);
			this.stats[3] = PetGameCanvas.enemyValue(this.spriteId, 5);
			this.stats[4] = PetGameCanvas.enemyValue(this.spriteId, 6);
			this.stats[5] = PetGameCanvas.enemyValue(this.spriteId, 7);
			this.stats[6] = PetGameCanvas.enemyValue(this.spriteId, 8);
			this.stats[7] = PetGameCanvas.enemyValue(this.spriteId, 9);
			this.stats[8] = PetGameCanvas.enemyValue(this.spriteId, 10);
			// The level goes into stats[10] before the loop below, which reads it to scale the
			// stats.
			this.stats[10] = BattleScreen.enemyLevel;
			this.stats[9] = 100;
			this.stats[11] = 50;
			this.stats[12] = GameUtil.randomInt(2);
			this.stats[13] = 1;

			// Only the first seven stats are scaled by level; stats[0] and stats[1] then become
			// maximum HP and MP.
			for (int i = 0; i < 7; ++i) {
				this.stats[i] = UnitTable.statAtLevel(this.stats[i], i, this.stats[10], 1, this.spriteId, -1);
			}

			this.maxHp = this.stats[0];
			this.maxMp = this.stats[1];
		}
	}

	/**
	 * Drops the image references and rewinds the action, frame and tick counters.
	 */
	final void dispose() {
		if (this.actionSprite != null) {
			this.actionSprite.images = null;
		}

		action = 0;
		frame = 0;
		tick = 0;
	}
}
