package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Battles on the town map: a wild one won by skills, a wild pet caught, the trainer's, and a lost one. */
public class BattleTest {
    static final String BATTLE = "unnamed.BattleScreen";

    static Object party() {
        return get("unnamed.PetGameCanvas", "petList");
    }

    static int partySize() {
        return ((Number) call(party(), "getCount")).intValue();
    }

    static int[] petStats(int i) {
        return (int[]) field(call(party(), "get", i), "stats");
    }

    static Object actor(String name) {
        return call(cls("unnamed.ScriptRunner"), "findActor", name);
    }

    /** One step towards the named actor: along the longer gap, or first onto its row. */
    static void stepToward(String name, boolean rowFirst) {
        int dx = ((Number) field(actor(name), "x")).intValue() - MapTest.hero("x");
        int dy = ((Number) field(actor(name), "y")).intValue() - MapTest.hero("y");
        // With rowFirst it closes vertically until within 8 px of the target's row, then sideways,
        // ending beside the actor. Otherwise it closes the longer gap, ties going vertical.
        boolean vertical = rowFirst ? Math.abs(dy) > 8 : Math.abs(dy) >= Math.abs(dx);
        press(vertical ? (dy > 0 ? DOWN : UP) : (dx > 0 ? RIGHT : LEFT), 150);
    }

    /** Walks at the named actor, step by step, until a battle starts. */
    static void approach(String name) {
        long end = System.currentTimeMillis() + 30000;
        // Any battleTransition other than 1 means a battle is starting.
        while (canvasInt("battleTransition") == 1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no battle with " + name);
            stepToward(name, false);
        }
        // Ready once the battle screen (9) shows its main menu (state 1).
        waitFor(() -> getInt(BATTLE, "state") == 1 && canvasInt("screenId") == 9, 15000);
    }

    /** Plays the battle: at the main menu it takes the given item (0 skill, 1 ball, 3 run), in its sub-menu the first entry. */
    static void fight(int menuItem) {
        long end = System.currentTimeMillis() + 90000;
        // Ends back on the map (screen 10, transition 1) after a win or a catch, or on the lost
        // screen 19.
        while (!(canvasInt("battleTransition") == 1 && canvasInt("screenId") == 10) && canvasInt("screenId") != 19) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the battle did not end");
            int state = getInt(BATTLE, "state");
            if (state == 1) {
                while (((Number) field(canvas("battleScreen"), "menuCursor")).intValue() != menuItem) press(DOWN, 100);
                press(SOFT_LEFT);
            } else if (state == 4 || state == 12) {
                press(SOFT_LEFT);
            } else if (canvasInt("battleTransition") == 2 || canvasInt("battleTransition") == 4) {
                sleep(100); // the battle is closing: a key now would reach the screen after it
            } else {
                press(FIRE, 100);
            }
        }
    }

    @After
    public void tearDown() {
        // Each test loads the town itself; stopping here keeps one test's game out of the next.
        stop();
    }

    @Test
    public void wildBattleIsWonBySkills() {
        NewGameTest.loadTown();
        int money = canvasInt("money");
        approach("wild");
        assertEquals(0, getInt(BATTLE, "battleMode"));
        fight(0);
        assertEquals(10, canvasInt("screenId"));
        // Index 11 holds experience, which a win raises.
        assertTrue(petStats(0)[11] > 0);
        assertTrue(canvasInt("money") > money);
        assertEquals(1, partySize());
    }

    @Test
    public void winningLevelsUpAndEvolvesAtTheSpeciesLevel() {
        NewGameTest.loadTown();
        // Level 31 with 100000 experience, so one win reaches level 32.
        petStats(0)[10] = 31;
        petStats(0)[11] = 100000;
        approach("wild");
        fight(0);
        // 小火狐 (20) reaches level 32, its evolution level, and becomes 九尾狐 (21) at level 1
        assertEquals(21, ((Number) field(call(party(), "get", 0), "speciesId")).intValue());
        assertEquals(1, petStats(0)[10]);
    }

    @Test
    public void wildPetIsCaughtWithABall() {
        NewGameTest.loadTown();
        int balls = ((Number) call(get("unnamed.PetGameCanvas", "itemBag"), "countAt", 1)).intValue();
        approach("wild");
        // a wild pet no wilder than the thrown ball's strength (精灵球: 16 % 17 * 5 = 80) is caught at the first throw
        ((int[]) field(field(canvas("battleScreen"), "enemyUnit"), "stats"))[9] = 80;
        fight(1);
        assertEquals(2, partySize());
        assertEquals(2, ((Number) field(call(party(), "get", 1), "speciesId")).intValue());
        assertEquals(balls - 1, ((Number) call(get("unnamed.PetGameCanvas", "itemBag"), "countAt", 1)).intValue());
    }

    @Test
    public void trainerBattleGivesItsPrize() {
        NewGameTest.loadTown();
        int money = canvasInt("money");
        approachAndTalk("trainer");
        waitFor(() -> getInt(BATTLE, "state") == 1 && canvasInt("screenId") == 9, 15000);
        assertEquals(1, getInt(BATTLE, "battleMode"));
        fight(0);
        while (canvasInt("screenId") == 7 || NewGameTest.scriptState() != 5) press(FIRE, 100);
        assertEquals(1, ((int[]) get("unnamed.ScriptRunner", "varValues"))[8]); // trainerWon, set by the prize script
        // At least 300 more than before the battle.
        assertTrue(canvasInt("money") >= money + 300);
    }

    /** Walks next to the named NPC and talks to it, paging through its dialog. */
    static void approachAndTalk(String name) {
        long end = System.currentTimeMillis() + 30000;
        // isBlocked on the map screen (10) means the hero stands against an NPC, close enough to
        // talk.
        while (!(Boolean) canvas("isBlocked") || canvasInt("screenId") != 10) {
            if (System.currentTimeMillis() > end) throw new AssertionError("could not reach " + name);
            stepToward(name, true);
        }
        press(FIRE);
        waitFor(() -> canvasInt("screenId") == 7, 3000);
        while (canvasInt("screenId") == 7) press(FIRE);
    }

    @Test
    public void skillCostingMoreThanThePetHasFaintsItAndTheWildPetHitsBack() {
        NewGameTest.loadTown();
        // Health 1 and stats[1] 0: the first skill costs more than the pet has.
        petStats(0)[0] = 1;
        petStats(0)[1] = 0;
        approach("wild");
        int[] wild = (int[]) field(field(canvas("battleScreen"), "enemyUnit"), "stats");
        int health = wild[0];
        fight(0);
        assertEquals(19, canvasInt("screenId")); // lost: the fainted pet did not hit
        assertEquals(health, wild[0]);
    }

    @Test
    public void lostBattleEndsInTheEndPictureThenTheTitle() {
        NewGameTest.loadTown();
        petStats(0)[0] = 1;
        approach("wild");
        fight(5);
        waitFor(() -> canvasInt("screenId") == 19 && canvas("endImage") != null, 5000); // the end picture sw001
        press(FIRE);
        waitFor(() -> canvasInt("screenId") == 1, 5000);
    }
}
