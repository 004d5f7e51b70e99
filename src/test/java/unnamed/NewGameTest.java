package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** New game: the prologue, then start.s gives the first pet, items and money, and the town map is entered. */
public class NewGameTest {
    static final String CANVAS = "unnamed.PetGameCanvas";

    /**
     * Every helper waits for state 5 before acting on the map.
     */
    static int scriptState() {
        return getInt("unnamed.ScriptRunner", "state");
    }

    /** From a fresh start: new game, skip the text crawl, page through the prologue, until the hero stands on the town map. */
    static void toTown() {
        StartTest.toTitle(SOFT_RIGHT);
        press(FIRE);
        waitFor(() -> (Boolean) canvas("storyRunning"), 5000);
        // The right soft key skips the crawl; a storyStage of 1 or more shows it was left.
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("storyStage") >= 1, 2000);
        // FIRE pages on while screen 7 or 8 is up, and other screens just wait. The prologue gets
        // at most 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!(canvasInt("screenId") == 10 && scriptState() == 5 && canvas("mapView") != null
                && !(Boolean) canvas("storyRunning"))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the town was not reached");
            if (canvasInt("screenId") == 7 || canvasInt("screenId") == 8) press(FIRE, 100);
            else sleep(100);
        }
    }

    /**
     * Static, so the prologue runs at most once per JVM and later calls reuse the "town" snapshot.
     */
    private static boolean autosaved;

    /** The town as the autosave of slot 0 left it: the prologue is played once per JVM, then the save is loaded. */
    static void loadTown() {
        loadTown(SOFT_RIGHT);
    }

    /** The same, answering the music prompt with the given soft key (left 是, right 否). */
    static void loadTown(int musicKey) {
        if (!autosaved) {
            toTown();
            // The game is stopped before the snapshot so the saves are taken as it left them.
            stop();
            snapshotSaves("town");
            autosaved = true;
        }
        restoreSaves("town");
        // keepSaves is true so the start does not wipe the saves just restored.
        StartTest.toTitle(musicKey, true);
        TitleTest.choose(1);
        waitFor(() -> canvasInt("screenId") == 5, 2000);
        // Loads the entry selected on screen 5 without moving the selection.
        press(SOFT_LEFT);
        waitFor(() -> canvasInt("screenId") == 10 && scriptState() == 5, 20000);
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void prologueEndsWithTheHeroOnTheTownMapWithThePetItemsAndMoney() {
        toTown();
        Object party = get(CANVAS, "petList");
        assertEquals(1, ((Number) call(party, "getCount")).intValue());
        assertTrue(getInt("unnamed.ItemBag", "size") > 0);
        assertTrue(canvasInt("money") > 0);
        assertEquals("/01", get(CANVAS, "currentMapPath"));
        assertNotNull(canvas("player"));
        assertEquals(1, canvasInt("battleTransition"));
    }
}
