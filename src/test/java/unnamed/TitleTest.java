/*
 * Tests for the title menu. Each test reaches the title through StartTest.toTitle, presses keys
 * through GameHarness and waits on the canvas's named values, such as screenId, menuIndex and
 * volumeLevel, to see where a choice leads. A listener registered once for the class records every
 * address the game asks the host to open. Every test stops the game afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The title menu's items, chosen with left/right and fire as a player does. */
public class TitleTest {
    /** Addresses the game handed to the host's platformRequest. */
    static final Vector<String> requested = new Vector<>();

    static {
        // Only messages with non-null text starting with the prefix are recorded, and only the
        // part after it is kept.
        Message.addListener((level, title, text, e) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) requested.add(text.substring(prefix.length()));
        });
    }

    /**
     * Presses RIGHT until menuIndex equals item, then FIRE. It stops only when item is an index
     * that RIGHT presses reach.
     */
    static void choose(int item) {
        while (canvasInt("menuIndex") != item) press(RIGHT);
        press(FIRE);
    }

    /**
     * The game counts as ended once the MIDlet's static instance reads null.
     */
    static boolean ended() {
        return get(MIDLET, "instance") == null;
    }

    /**
     * Runs after every test, passed or failed, so no game is left running into the next one.
     */
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void helpScrollsByItselfThenByKeysAndGoesBack() {
        // The key passed to toTitle answers the sound prompt: SOFT_RIGHT gives volume step 0 and
        // SOFT_LEFT plays at the saved step (see the settings test).
        StartTest.toTitle(SOFT_RIGHT);
        choose(5);
        waitFor(() -> canvasInt("screenId") == 3, 2000);
        assertTrue(((String[]) canvas("helpLines")).length > 10);
        // Waits up to 15 seconds for the help text to reach its end. At the end its scroll offset
        // is negative.
        waitFor(() -> (Boolean) canvas("textAtEnd"), 15000);
        int bottom = canvasInt("textScroll");
        assertTrue(bottom < 0);
        // Holding UP, instead of a single press, keeps scrolling until the offset rises above the
        // bottom value.
        keyDown(UP);
        waitFor(() -> canvasInt("textScroll") > bottom, 2000);
        keyUp(UP);
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 1, 2000);
    }

    @Test
    public void settingsChangeTheVolumeStepAndKeepItForTheNextStart() {
        StartTest.toTitle(SOFT_LEFT);
        // With sound on, a first start begins at step 2.
        assertEquals(2, canvasInt("volumeLevel"));
        choose(3);
        waitFor(() -> canvasInt("screenId") == 12, 2000);
        // Starting from 2, RIGHT raises the step to 3 and two LEFT presses lower it to 1. Leaving
        // settings keeps 1 for the next start.
        press(RIGHT);
        waitFor(() -> canvasInt("volumeLevel") == 3, 2000);
        press(LEFT);
        press(LEFT);
        waitFor(() -> canvasInt("volumeLevel") == 1, 2000);
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 1, 2000);
        StartTest.toTitle(SOFT_RIGHT, true); // 否 plays nothing, whatever step was saved
        assertEquals(0, canvasInt("volumeLevel"));
        assertNull(get("unnamed.PetGameCanvas", "audioPlayer"));
        StartTest.toTitle(SOFT_LEFT, true); // 是 plays at the saved step
        assertEquals(1, canvasInt("volumeLevel"));
        assertNotNull(get("unnamed.PetGameCanvas", "audioPlayer"));
    }

    @Test
    public void exitPromptCancelsOrLeavesThroughThePromoScreen() {
        StartTest.toTitle(SOFT_RIGHT);
        choose(6);
        waitFor(() -> (Boolean) canvas("confirmExit"), 2000);
        // The right soft key cancels the prompt and the title stays on screen 1. The left soft key
        // confirms and leads to screen 22.
        press(SOFT_RIGHT);
        waitFor(() -> !(Boolean) canvas("confirmExit"), 2000);
        assertEquals(1, canvasInt("screenId"));
        press(FIRE);
        waitFor(() -> (Boolean) canvas("confirmExit"), 2000);
        press(SOFT_LEFT);
        waitFor(() -> canvasInt("screenId") == 22, 2000);
        press(SOFT_RIGHT);
        waitFor(TitleTest::ended, 5000);
    }

    @Test
    public void connectPromptEndsTheGameAndOpensTheGameCenter() {
        StartTest.toTitle(SOFT_RIGHT);
        choose(4);
        waitFor(() -> (Boolean) canvas("confirmConnect"), 2000);
        press(SOFT_RIGHT);
        waitFor(() -> !(Boolean) canvas("confirmConnect"), 2000);
        // FIRE reopens the prompt and SOFT_LEFT confirms at once, with no wait between the two.
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(TitleTest::ended, 5000);
        waitFor(() -> requested.contains("http://127.0.0.1:8080/"), 2000);
    }

    @Test
    public void promoScreenChoosesAGameAndHandsOnItsAddress() {
        StartTest.toTitle(SOFT_RIGHT);
        // From the title, the right soft key opens screen 22. There LEFT and RIGHT move
        // moreGamesIndex, SOFT_RIGHT returns to screen 1, and FIRE ends the game and requests one
        // address.
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 22, 2000);
        press(RIGHT);
        waitFor(() -> canvasInt("moreGamesIndex") == 1, 2000);
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 1, 2000);
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 22, 2000);
        press(LEFT);
        waitFor(() -> canvasInt("moreGamesIndex") == 0, 2000);
        press(FIRE);
        waitFor(TitleTest::ended, 5000);
        waitFor(() -> requested.size() == 1 && requested.get(0).startsWith("http://csg.3g.qq.com/g/downapp.a"), 2000);
    }

    @Test
    public void bonusIsLockedBeforeTheGameIsCleared() {
        StartTest.toTitle(SOFT_RIGHT);
        choose(2);
        waitFor(() -> canvasInt("screenId") == 8, 2000);
        assertArrayEquals(new String[] {"通关后开启"}, (String[]) canvas("textLines"));
        // Screen 8 returns to the title by itself within 15 seconds.
        waitFor(() -> canvasInt("screenId") == 1, 15000);
        assertNull(canvas("bonusScreen"));
    }

    @Test
    public void continueWithNoSaveListsTwoEmptySlots() {
        StartTest.toTitle(SOFT_RIGHT);
        choose(1);
        waitFor(() -> canvasInt("screenId") == 5, 2000);
        assertArrayEquals(new String[] {"自动: 没有存档", "记录: 没有存档"}, (String[]) canvas("saveInfo"));
        // With both slots empty, FIRE leaves screen 5 unchanged, checked at once.
        press(FIRE);
        assertEquals(5, canvasInt("screenId"));
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 1, 2000);
        // Going back from the slots does not open the exit prompt.
        assertFalse((Boolean) canvas("confirmExit"));
    }
}
