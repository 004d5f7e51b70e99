package unnamed;

public final class Monster extends Sprite
{
    
    static int monsterCount;
    
    static String[] names;
    
    static String[] descriptions;
    
    static String[] types;
    
    static String[] icons;
    
    int[] stats = new int[7];
    
    public Monster (int ID, int opcode)
    {
        super(ID);
        
        setAction(0);

        name = types[ID];
        loadSprite(names[ID],descriptions[ID]);

        stats[0] = ID;
        stats[1] = BattleScreen.skillValue(ID,1);
        stats[2] = BattleScreen.skillValue(ID,2);
        stats[3] = BattleScreen.skillValue(ID,3);
        stats[4] = BattleScreen.skillValue(ID,4);
        stats[5] = BattleScreen.skillValue(ID,5);
        stats[6] = BattleScreen.skillValue(ID,6);
    }
}
