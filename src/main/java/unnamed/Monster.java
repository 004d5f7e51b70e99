/*
 * Battle enemy sprite whose name, animation and stats come from static per-ID tables and
 * BattleScreen.skillValue; names, actionNames and actionArgs must be filled before any is built.
 */
package unnamed;

public final class Monster extends Sprite
{
    
    static int skillCount;
    
    static String[] actionNames;
    
    static String[] actionArgs;
    
    static String[] names;
    
    static String[] descriptions;
    
    /**
     * Slot 0 keeps the ID; slots 1–6 hold skillValue columns 1–6.
     */
    int[] stats = new int[7];
    
    public Monster (int ID, int opcode)
    {
        super(ID);
        
        setAction(0);

        name = names[ID];
        loadSprite(actionNames[ID],actionArgs[ID]);

        stats[0] = ID;
        stats[1] = BattleScreen.skillValue(ID,1);
        stats[2] = BattleScreen.skillValue(ID,2);
        stats[3] = BattleScreen.skillValue(ID,3);
        stats[4] = BattleScreen.skillValue(ID,4);
        stats[5] = BattleScreen.skillValue(ID,5);
        stats[6] = BattleScreen.skillValue(ID,6);
    }
}
