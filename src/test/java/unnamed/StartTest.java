package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** The game starts: logos, the music prompt, the intro CG, the cover, then the title menu, whose items move. */
public class StartTest {
    /** Answers the start-up prompts as a player does and waits for the title screen. */
    static void toTitle(int musicKey) {
        toTitle(musicKey, false);
    }

    static void toTitle(int musicKey, boolean keepSaves) {
        start(keepSaves);
        // Keys count only once introStage is 2, the music prompt.
        waitFor(() -> canvasInt("introStage") == 2, 10000);
        while (canvasInt("introStage") == 2) press(musicKey); // the first paint of a cold start can swallow a key
        // The right soft key leads on to introStage 4, which FIRE leaves.
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("introStage") == 4, 3000);
        press(FIRE);
        // Screen 1 alone is not enough: titleStep must also reach 3.
        waitFor(() -> canvasInt("screenId") == 1 && canvasInt("titleStep") >= 3, 10000);
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void startsToTheTitleMenuWhoseItemsMove() {
        toTitle(SOFT_RIGHT);
        int first = canvasInt("menuIndex");
        press(RIGHT);
        // Seven items wrap around. From 6, RIGHT gives 0, and two LEFT presses then give 5, which
        // is (6 + 6) % 7.
        waitFor(() -> canvasInt("menuIndex") == (first + 1) % 7, 2000);
        press(LEFT);
        press(LEFT);
        waitFor(() -> canvasInt("menuIndex") == (first + 6) % 7, 2000);
        assertEquals(1, canvasInt("screenId"));
    }
}
