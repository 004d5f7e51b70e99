/*
 * Holds one pet's stats, either rolled from its species' table row for a given level or copied
 * from another pet.
 */
package unnamed;

public final class Pet
{
	
	int speciesId = 0;
	
	private boolean ready = false;
	
	int[] slots = new int[]
	{
	    -1, 
	    -1, 
	    -1, 
	    -1
	};
	
	int maxHp;
	
	int maxMp;
	
	boolean joinedBattle = false;
	
	short rank;
	
	String name = "";
	
	/**
	 * Index 9 is ferity, 10 level, 12 gender; 0–8 start from species columns 2–10.
	 */
	int[] stats = new int[14];
    
    public Pet(int speciesId, int ferity, int level, int age, int gender) {
        this.speciesId = speciesId;
        stats[0] = PetGameCanvas.enemyValue(speciesId, 2);
        stats[1] = PetGameCanvas.enemyValue(speciesId, 3);
        stats[2] = PetGameCanvas.enemyValue(speciesId, 4);
        stats[3] = PetGameCanvas.enemyValue(speciesId, 5);
        stats[4] = PetGameCanvas.enemyValue(speciesId, 6);
        stats[5] = PetGameCanvas.enemyValue(speciesId, 7);
        stats[6] = PetGameCanvas.enemyValue(speciesId, 8);
        stats[7] = PetGameCanvas.enemyValue(speciesId, 9);
        stats[8] = PetGameCanvas.enemyValue(speciesId, 10);
        stats[9] = ferity;
        stats[10] = level;
        stats[11] = 0;
        stats[12] = gender;
        stats[13] = 1;
        
        // Only the first seven stats are scaled to the level; maxHp and maxMp then snapshot the
        // scaled stats 0 and 1.
        for(int n = 0; n < 7; ++n)
            stats[n] = UnitTable.statAtLevel(stats[n],n,level,1,speciesId,-1);
        
        maxHp = stats[0];
        maxMp = stats[1];
        // Replaces the four default -1 slots with the result of learnedSkills for this species and
        // level.
        slots = UnitTable.learnedSkills(speciesId,level,(byte)0,4);
        rank = -1;
    }
    
	public final void setName(String s)
	{
		name = s;
	}
	
	
	
	
	public Pet(Pet pet)
	{
	    speciesId = pet.speciesId;
	    name = pet.name;
	    stats[0] = pet.stats[0];
	    stats[1] = pet.stats[1];
	    stats[2] = pet.stats[2];
	    stats[3] = pet.stats[3];
	    stats[4] = pet.stats[4];
	    stats[5] = pet.stats[5];
	    stats[6] = pet.stats[6];
	    stats[7] = pet.stats[7];
	    stats[8] = pet.stats[8];
	    stats[9] = pet.stats[9];
	    stats[10] = pet.stats[10];
	    stats[11] = pet.stats[11];
	    stats[12] = pet.stats[12];
	    stats[13] = 1;
	    maxHp = pet.maxHp;
	    maxMp = pet.maxMp;
	    // The slots array is shared, not copied, so changing one pet's skill slots changes the
	    // other's; stats[13] above is reset to 1 rather than copied.
	    slots = pet.slots;
	    rank = pet.rank;
	}

}
