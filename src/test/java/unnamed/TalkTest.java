package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Talking to the town's shop keeper: the dialog box, the choice list, and the script's branch on the choice. */
public class TalkTest {
    static int optionIndex() {
        // The script keeps the last choice in variable 3.
        return ((int[]) get("unnamed.ScriptRunner", "varValues"))[3];
    }

    /** Walks up to the shop keeper, talks, and pages through the dialog to the choice list. */
    static void talkToShopKeeper(boolean walk) {
        if (walk) MapTest.walkUntilStopped(LEFT);
        press(FIRE);
        waitFor(() -> canvasInt("screenId") == 7, 3000);
        assertEquals("店主", canvas("speakerName"));
        Object keeper = call(cls("unnamed.ScriptRunner"), "findActor", "shop");
        // The hero faces left at the keeper, and direction 3 shows the keeper turned back toward
        // it.
        assertEquals(3, ((Number) field(keeper, "direction")).intValue()); // it turned to the hero
        while (canvasInt("screenId") == 7) press(FIRE);
        waitFor(() -> canvasInt("screenId") == 21, 3000);
    }

    static void choose(int index) {
        Object list = canvas("choiceList");
        while (((Number) call(list, "getSelectedIndex")).intValue() != index) press(RIGHT);
        press(SOFT_LEFT);
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void eachChoiceTakesItsBranch() {
        NewGameTest.loadTown();
        talkToShopKeeper(true);
        choose(0);
        waitFor(() -> canvasInt("screenId") == 16, 3000);
        assertEquals(0, optionIndex());
        // Backing out of the shop leaves the hero next to the keeper, so the second talk needs no
        // walk.
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 10 && NewGameTest.scriptState() == 5, 3000);
        talkToShopKeeper(false);
        choose(1);
        waitFor(() -> canvasInt("screenId") == 10 && NewGameTest.scriptState() == 5, 3000);
        assertEquals(1, optionIndex());
        // The choice list is dropped once a choice is made.
        assertTrue(canvas("choiceList") == null);
    }
}
