/*
 * Tests the pet menu from the town autosave by pressing keys and reading canvas fields. openMenu
 * waits for screen 6, focusItem moves to the items page and onto a bag slot, and popup picks an
 * entry and returns the message shown on screen 8. Party, bag and pet fields are changed directly
 * to set up an empty party, a second pet or a high rank.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** The pet menu of the map's left soft key: its pages, items used on a pet, soul ranks, the leader, discarding. */
public class PetMenuTest {
    static Object pet(int i) {
        return call(BattleTest.party(), "get", i);
    }

    static int bagCount(int slot) {
        return ((Number) call(get("unnamed.PetGameCanvas", "itemBag"), "countAt", slot)).intValue();
    }

    static void openMenu() {
        press(SOFT_LEFT);
        waitFor(() -> canvasInt("screenId") == 6, 3000);
    }

    /** Chooses the popup entry (0 or 1) of the pet menu and waits for its message. */
    static String[] popup(int entry) {
        press(SOFT_LEFT);
        waitFor(() -> canvas("popupMenu") != null, 2000);
        if (entry == 1) press(RIGHT);
        press(SOFT_LEFT);
        waitFor(() -> canvasInt("screenId") == 8, 3000);
        return (String[]) canvas("textLines");
    }

    /** On the items page, puts the focus on the item in bag slot n. */
    static void focusItem(int slot) {
        press(DOWN);
        waitFor(() -> canvasInt("menuPage") == 1, 2000);
        // The first two presses bring the focus to area 2, which the asserts check, and each
        // further press moves one slot: slot 3 takes five right presses in all.
        press(RIGHT);
        press(RIGHT);
        for (int i = 0; i < slot; i++) press(RIGHT);
        assertEquals(2, canvasInt("focusArea"));
        assertEquals(slot, canvasInt("selectedIndex"));
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void menuWalksItsPagesAndNeedsAPet() {
        NewGameTest.loadTown();
        openMenu();
        for (int page = 1; page <= 4; page++) {
            press(DOWN);
            // Pages wrap after four: presses one to four expect pages 1, 2, 3 and then 0, the
            // first page again.
            int expected = page % 4;
            waitFor(() -> canvasInt("menuPage") == expected, 2000);
        }
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 10, 2000);
        // With the party emptied, the left soft key shows a message instead of opening the menu.
        call(BattleTest.party(), "removeAt", 0);
        press(SOFT_LEFT);
        waitFor(() -> canvasInt("screenId") == 8, 3000);
        assertArrayEquals(new String[] {"没有宠物,菜单未开启!"}, (String[]) canvas("textLines"));
        waitFor(() -> canvasInt("screenId") == 10, 15000);
    }

    @Test
    public void healingItemHealsThePet() {
        NewGameTest.loadTown();
        int[] stats = BattleTest.petStats(0);
        // The test relies on petStats handing back the pet's own array, so this write lowers the
        // first stat to 10 and the later check sees the healed value.
        stats[0] = 10;
        int heals = bagCount(0);
        openMenu();
        focusItem(0);
        assertArrayEquals(new String[] {"使用成功"}, popup(0));
        assertTrue(stats[0] > 10);
        assertEquals(heals - 1, bagCount(0));
    }

    @Test
    public void stoneRaisesTheSoulRankUpToTheHighest() {
        NewGameTest.loadTown();
        int rank = ((Number) field(pet(0), "rank")).intValue();
        openMenu();
        focusItem(3);
        assertArrayEquals(new String[] {"入魂成功"}, popup(0));
        waitFor(() -> ((Number) field(pet(0), "rank")).intValue() == rank + 1, 1000); // raised right after the message
        waitFor(() -> canvasInt("screenId") == 6, 3000);
        // The assert checks that the re-added item lands in slot 3 again, the slot focusItem
        // chose, before the second use.
        call(get("unnamed.PetGameCanvas", "itemBag"), "addItem", 30, 1);
        assertEquals(30, ((Number) call(get("unnamed.PetGameCanvas", "itemBag"), "idAt", 3)).intValue());
        setField(pet(0), "rank", (short) 60);
        assertArrayEquals(new String[] {"已是最高魂阶"}, popup(0));
        assertEquals(60, ((Number) field(pet(0), "rank")).intValue());
    }

    @Test
    public void secondPetBecomesTheLeader() {
        NewGameTest.loadTown();
        call(canvas("scriptRunner"), "executeLine", "x23(2,0,3,0)");
        openMenu();
        press(RIGHT);
        press(DOWN);
        waitFor(() -> canvasInt("activePetIndex") == 1, 2000);
        assertArrayEquals(new String[] {"设置成功"}, popup(0));
        // Making the second pet leader swaps the two: the species-2 pet added by the script comes
        // first and the starting pet, species 20, second.
        assertEquals(2, ((Number) field(pet(0), "speciesId")).intValue());
        assertEquals(20, ((Number) field(pet(1), "speciesId")).intValue());
    }

    @Test
    public void lastPetIsNeverDiscarded() {
        NewGameTest.loadTown();
        openMenu();
        // Entry 1 is discard; with only the starting pet in the party it is refused.
        assertArrayEquals(new String[] {"丢弃失败,至少保留一只宠物！"}, popup(1));
        assertEquals(1, BattleTest.partySize());
        waitFor(() -> canvasInt("screenId") == 10, 3000);
    }
}
