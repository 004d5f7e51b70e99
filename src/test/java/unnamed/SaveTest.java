/*
 * Checks that a saved game comes back unchanged: each test builds a state, records hero, camera,
 * money, pets and bag, restarts keeping the record stores, loads a slot with loadSlot and
 * compares. Slot 1 is written by the shop's storage tab or by a failed purchase at the field's
 * gate, while slot 0 holds the autosave. Deleting slot 1's store shows that loading an empty slot
 * leaves the save list on screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Saving in slot 1 at the shop or at the story gate and loading it from the title; an empty slot loads nothing. */
public class SaveTest {
    static String slotInfo(int slot) {
        return ((String[]) canvas("saveInfo"))[slot];
    }

    static void loadSlot(int slot) {
        // Restarts with the saves kept, picks the title's load entry, waits for the save list
        // (screen 5), then moves right until the wanted slot is selected and confirms it.
        StartTest.toTitle(SOFT_RIGHT, true);
        TitleTest.choose(1);
        waitFor(() -> canvasInt("screenId") == 5, 2000);
        Object list = canvas("saveList");
        while (((Number) call(list, "getSelectedIndex")).intValue() != slot) press(RIGHT);
        press(SOFT_LEFT);
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void slotOneBringsBackTheSameGame() {
        NewGameTest.loadTown();
        assertEquals(1, MapTest.hero("direction")); // the autosave keeps x9(d,…)
        // The script line adds a second pet, species 2, which the shop's storage tab then moves
        // out of the party, so the save must bring back one party pet and one stored pet.
        call(canvas("scriptRunner"), "executeLine", "x23(2,0,3,0)");
        ShopTest.openTab(1);
        ShopTest.chooseIn("itemMenu", 0);
        ShopTest.trade(1, 0); // the caught-like second pet goes to the storage
        while (canvasInt("screenId") != 10) press(SOFT_RIGHT);
        ShopTest.openTab(2);
        waitFor(() -> canvasInt("screenId") == 8, 3000);
        press(FIRE);
        waitFor(() -> canvasInt("screenId") == 10, 3000);
        int x = MapTest.hero("x"), y = MapTest.hero("y"), dir = MapTest.hero("direction");
        int money = canvasInt("money");
        // Cloned so the values recorded here stay fixed whatever happens to the pet's array before
        // the comparison.
        int[] stats = BattleTest.petStats(0).clone();
        int slots = ((Number) call(ShopTest.bag(), "countSlots")).intValue();

        loadSlot(1);
        // Slot 0 carries the autosave label and slot 1 the record label, both naming the town.
        assertEquals("自动:  新手村", slotInfo(0));
        assertEquals("记录:  新手村", slotInfo(1));
        waitFor(() -> canvasInt("screenId") == 10 && NewGameTest.scriptState() == 5, 20000);
        assertEquals(x, MapTest.hero("x"));
        assertEquals(y, MapTest.hero("y"));
        assertEquals(dir, MapTest.hero("direction"));
        assertEquals(money, canvasInt("money"));
        assertEquals(1, BattleTest.partySize());
        assertArrayEquals(stats, BattleTest.petStats(0));
        assertEquals(slots, ((Number) call(ShopTest.bag(), "countSlots")).intValue());
        Object stored = ((Object[]) get("unnamed.PetGameCanvas", "petSlots"))[0];
        assertEquals(2, ((Number) field(stored, "speciesId")).intValue());
        assertEquals("/01", get("unnamed.PetGameCanvas", "currentMapPath"));
    }

    @Test
    public void slotSavedWhereTheViewScrolledNamesTheFieldAndLoadsTheSameView() {
        NewGameTest.loadTown();
        PurchaseTest.toGate();
        int cameraX = getInt(MapTest.CANVAS, "cameraX"), cameraY = getInt(MapTest.CANVAS, "cameraY");
        int dir = MapTest.hero("direction");
        // A negative cameraY shows the view has scrolled, so the camera check after loading cannot
        // pass with a camera left at zero.
        assertTrue(cameraY < 0);
        PurchaseTest.send();
        press(FIRE); // 购买失败: slot 1 is saved and the title comes back
        waitFor(() -> canvasInt("screenId") == 1, 5000);
        loadSlot(1);
        assertEquals("记录:  野外", slotInfo(1));
        waitFor(() -> canvasInt("screenId") == 10 && NewGameTest.scriptState() == 5, 20000);
        assertEquals(cameraX, getInt(MapTest.CANVAS, "cameraX"));
        assertEquals(cameraY, getInt(MapTest.CANVAS, "cameraY"));
        assertEquals(dir, MapTest.hero("direction"));
    }

    @Test
    public void emptySlotStaysOnTheList() {
        NewGameTest.loadTown();
        // With slot 1's store gone, confirming that slot loads nothing; a second later the list
        // screen is still shown.
        call(cls("javax.microedition.rms.RecordStore"), "deleteRecordStore", "jlwg1"); // only the autosave is left
        loadSlot(1);
        sleep(1000);
        assertEquals(5, canvasInt("screenId"));
        assertTrue(slotInfo(0).startsWith("自动:"));
    }
}
