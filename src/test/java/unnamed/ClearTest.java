/*
 * Clears the game end to end: with the purchase answer forced paid, it sends twice at the gate,
 * pages the dialog until the end screen, then checks the cleared flag, the end picture and the
 * "crowd" record store. It then restarts on the kept saves and browses the bonus gallery, checking
 * that its selection wraps around 30 entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Clearing the game at the field's guard (behind the paid answer set by the test), then the bonus gallery. */
public class ClearTest {
    static final String CANVAS = "unnamed.PetGameCanvas";

    @After
    public void tearDown() {
        set("unnamed.Session", "paid", false);
        stop();
    }

    @Test
    public void clearingWritesTheRecordShowsTheEndPictureAndOpensTheGallery() {
        NewGameTest.loadTown();
        set("unnamed.Session", "paid", true);
        PurchaseTest.toGate();
        PurchaseTest.send();
        press(FIRE);
        waitFor(() -> PurchaseTest.session("state") == 0, 3000);
        PurchaseTest.send();
        press(FIRE);
        waitFor(() -> !PurchaseTest.purchaseOpen() && canvasInt("screenId") == 7, 5000);
        press(FIRE); // wakes the game after the purchase screen
        while (canvasInt("screenId") == 7) press(FIRE);
        waitFor(() -> canvasInt("screenId") == 19, 5000);
        assertTrue((Boolean) get(CANVAS, "gameCleared"));
        waitFor(() -> canvas("endImage") != null, 2000); // sw001
        // Opened with createIfNecessary false, so this throws unless clearing wrote the store.
        Object crowd = call(cls("javax.microedition.rms.RecordStore"), "openRecordStore", "crowd", false);
        assertEquals(1, ((Number) call(crowd, "getNumRecords")).intValue());
        call(crowd, "closeRecordStore");
        press(FIRE);
        waitFor(() -> canvasInt("screenId") == 1, 5000);

        StartTest.toTitle(SOFT_RIGHT, true); // the cleared record is read at the next start
        TitleTest.choose(2);
        waitFor(() -> canvasInt("screenId") == 20 && canvas("bonusScreen") != null, 3000);
        int shown = getInt("unnamed.MenuScreen", "selected");
        press(RIGHT);
        // Selection wraps: from 29, RIGHT goes to 0.
        waitFor(() -> getInt("unnamed.MenuScreen", "selected") == (shown + 1) % 30, 2000);
        press(LEFT);
        press(LEFT);
        // Two LEFTs from shown + 1 give shown - 1; adding 29 keeps it in range, so from 0 this
        // expects 29.
        waitFor(() -> getInt("unnamed.MenuScreen", "selected") == (shown + 29) % 30, 2000);
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 1, 3000);
    }
}
