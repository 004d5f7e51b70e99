package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** The town map: walking, collisions, camera, the trigger to the field and back, the quest hint, pause. */
public class MapTest {
    /**
     * Shared with the other tests, which read the canvas fields through this class name.
     */
    static final String CANVAS = "unnamed.PetGameCanvas";

    /**
     * Number covers whatever integral type the player's field has.
     */
    static int hero(String field) {
        return ((Number) field(get(CANVAS, "player"), field)).intValue();
    }

    /** Holds a direction until the hero stops moving. */
    static void walkUntilStopped(int key) {
        keyDown(key);
        // The first poll compares with (-1, -1), so it normally only records the position.
        int[] last = {-1, -1};
        // Stopped means two polls 600 ms apart see the same x and y.
        waitFor(() -> {
            sleep(600); // a frame can take a while on a busy machine
            boolean still = hero("x") == last[0] && hero("y") == last[1];
            last[0] = hero("x");
            last[1] = hero("y");
            return still;
        }, 15000);
        keyUp(key);
    }

    /** Walks up onto the trigger above the hero and waits until the map it leads to is set up. */
    static void walkUpThroughTrigger(String map) {
        keyDown(UP);
        // UP is let go once screen 2 shows or the map path has changed, so it is not held through
        // the new map.
        waitFor(() -> canvasInt("screenId") == 2 || map.equals(get(CANVAS, "currentMapPath")), 5000); // the loading screen lasts a few frames
        keyUp(UP);
        // Setup counts as done only when the path matches, screen 10 is back and the script runner
        // is in state 5.
        waitFor(() -> map.equals(get(CANVAS, "currentMapPath")) && canvasInt("screenId") == 10
                && NewGameTest.scriptState() == 5, 10000);
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void heroWalksIsStoppedByEdgesAndActorsAndTheCameraFollows() {
        NewGameTest.loadTown();
        assertEquals(192, hero("x"));
        assertEquals(128, hero("y"));
        walkUntilStopped(LEFT);
        // the shop keeper stands at (80, 128) on the same row and blocks the way
        assertTrue(hero("x") > 80 && hero("x") < 120);
        assertEquals(0, getInt(CANVAS, "cameraX"));
        walkUntilStopped(RIGHT);
        assertEquals(128, hero("y"));
        // 480 - 16 is the map's right edge less a 16-pixel border; a camera of -240 fits a view
        // 240 wide at that edge.
        assertTrue(hero("x") > 400 && hero("x") + hero("width") <= 480 - 16);
        assertEquals(-240, getInt(CANVAS, "cameraX"));
        walkUntilStopped(DOWN);
        // Likewise 640 - 16 for the bottom, and -320 fits a view 320 high.
        assertTrue(hero("y") + hero("height") <= 640 - 16 && hero("y") > 560);
        assertEquals(-320, getInt(CANVAS, "cameraY"));
    }

    @Test
    public void triggerLeadsToTheFieldAndBack() {
        NewGameTest.loadTown();
        walkUpThroughTrigger("/02");
        assertEquals(48, hero("y"));
        // The hero lands below the field's trigger, so the same helper leads back; both trips end
        // at y 48.
        walkUpThroughTrigger("/01");
        assertEquals(192, hero("x"));
        assertEquals(48, hero("y"));
    }

    @Test
    public void keyZeroShowsTheQuestHint() {
        NewGameTest.loadTown();
        press('0');
        waitFor(() -> canvasInt("screenId") == 8, 3000);
        assertArrayEquals(new String[] {"去和镇上的训练师比试一下吧。"}, (String[]) canvas("textLines"));
        waitFor(() -> canvasInt("screenId") == 10, 15000);
    }

    @Test
    public void hiddenGameWaitsForAKeyThenGoesOn() {
        NewGameTest.loadTown();
        Object display = get(MIDLET, "display");
        Object canvas = get(MIDLET, "gameCanvas");
        // A Form on the display hides the canvas, which should then show the any-key prompt.
        call(display, "setCurrent", new javax.microedition.lcdui.Form("call"));
        waitFor(() -> (Boolean) canvas("anyKeyPrompt"), 3000);
        call(display, "setCurrent", canvas);
        // Gives the canvas time to be shown again before the key.
        sleep(500);
        press(RIGHT);
        waitFor(() -> !(Boolean) canvas("anyKeyPrompt"), 2000);
        // The first key only clears the prompt: x is still 192. The next, held press moves the
        // hero.
        assertEquals(192, hero("x"));
        assertEquals(10, canvasInt("screenId"));
        press(RIGHT, 500);
        assertTrue(hero("x") > 192);
        assertFalse((Boolean) canvas("anyKeyPrompt"));
    }
}
