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
        stats[1] = BattleScreen.levelOf(ID,1);
        stats[2] = BattleScreen.levelOf(ID,2);
        stats[3] = BattleScreen.levelOf(ID,3);
        stats[4] = BattleScreen.levelOf(ID,4);
        stats[5] = BattleScreen.levelOf(ID,5);
        stats[6] = BattleScreen.levelOf(ID,6);
    }
}
