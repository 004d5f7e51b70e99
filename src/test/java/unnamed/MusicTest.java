/*
 * Drives the game through the shared harness and checks which music is loaded on each screen,
 * reading the canvas's static audioPlayer after each step and using object identity to tell
 * whether a new player was made. The answer to the start-up music prompt sets volumeLevel: 2 for
 * the left soft key, 0 for the right, and with 0 no player exists even in battle. Hiding the
 * canvas behind a form drops the player, and the first key after the canvas comes back builds a
 * new one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Music: the title's, the town's and the battle's, none when turned off, stopped while hidden. */
public class MusicTest {
    static final String CANVAS = "unnamed.PetGameCanvas";

    static Object player() {
        return get(CANVAS, "audioPlayer");
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void eachScreenPlaysItsMusic() {
        StartTest.toTitle(SOFT_LEFT);
        assertEquals("/mune.mid", get(CANVAS, "bgmFile"));
        assertNotNull(player());
        assertEquals(2, canvasInt("volumeLevel"));
        NewGameTest.loadTown(SOFT_LEFT);
        assertEquals("/chengzhen.mid", get(CANVAS, "bgmFile"));
        Object town = player();
        assertNotNull(town);
        BattleTest.approach("wild");
        Object battle = player();
        assertNotNull(battle);
        // Town and battle each get their own player object, so starting a battle replaces the
        // town's player rather than reusing it.
        assertNotSame(town, battle);
        BattleTest.fight(0);
        assertNotNull(player());
        // Leaving the battle builds yet another player, playing the town's file again.
        assertNotSame(battle, player());
        assertEquals("/chengzhen.mid", get(CANVAS, "bgmFile"));
    }

    @Test
    public void musicTurnedOffPlaysNothing() {
        NewGameTest.loadTown(SOFT_RIGHT);
        assertEquals(0, canvasInt("volumeLevel"));
        assertNull(player());
        BattleTest.approach("wild");
        assertNull(player());
    }

    @Test
    public void hidingStopsTheMusicAndTheFirstKeyRestartsIt() {
        NewGameTest.loadTown(SOFT_LEFT);
        assertNotNull(player());
        Object display = get(MIDLET, "display");
        Object canvas = get(MIDLET, "gameCanvas");
        call(display, "setCurrent", new javax.microedition.lcdui.Form("call"));
        waitFor(() -> player() == null, 3000);
        call(display, "setCurrent", canvas);
        sleep(500);
        int x = MapTest.hero("x");
        press(RIGHT);
        waitFor(() -> player() != null, 2000);
        assertEquals(x, MapTest.hero("x")); // the key only brought the music back
    }
}
