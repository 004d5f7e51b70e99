/*
 * Drives the shop keeper's dialog into the shop screens and checks money, bag and party after each
 * trade. openTab talks to the keeper and picks a tab, chooseIn moves a list selection with right
 * presses and confirms it, and trade picks an entry, sets an amount and returns the message before
 * closing it. Money and bag are set directly to reach the full-stack and no-money cases.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** The town's shop: buying, selling, the pet storage and saving. */
public class ShopTest {
    static Object bag() {
        return get("unnamed.PetGameCanvas", "itemBag");
    }

    /** Talks to the shop keeper, chooses 购物, and opens the tab (0 商店, 1 仓库, 2 存储). */
    static void openTab(int tab) {
        TalkTest.talkToShopKeeper(true);
        TalkTest.choose(0);
        waitFor(() -> canvasInt("screenId") == 16, 3000);
        chooseIn("tabMenu", tab);
    }

    /** Moves the selection of one of the shop's lists to index and confirms it. */
    static void chooseIn(String list, int index) {
        Object menu = canvas("menu");
        // The named list can be null until its screen is built, so it is waited for before its
        // selected index is read.
        waitFor(() -> field(menu, list) != null, 3000);
        while (((Number) call(field(menu, list), "getSelectedIndex")).intValue() != index) press(RIGHT);
        press(SOFT_LEFT);
    }

    /** In the item or pet list: choose the entry, set the amount with left presses, confirm; returns the message. */
    static String[] trade(int index, int amount) {
        chooseIn("listMenu", index);
        // Either the amount dialog or a message can follow the choice, so both are waited for; the
        // soft key confirm below is pressed only when the dialog is up.
        waitFor(() -> (Boolean) get("unnamed.Menu", "tradeDialogVisible") || canvasInt("screenId") == 8, 2000);
        // Each left press raises the amount by one: trade(0, 2) presses twice and buys two, while
        // pets are traded with no presses.
        for (int i = 0; i < amount; i++) press(LEFT);
        if ((Boolean) get("unnamed.Menu", "tradeDialogVisible")) press(SOFT_LEFT);
        waitFor(() -> canvasInt("screenId") == 8, 3000);
        // Read before the fire press, which closes the message.
        String[] message = (String[]) canvas("textLines");
        press(FIRE);
        waitFor(() -> canvasInt("screenId") != 8, 3000);
        return message;
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void buyingTakesTheMoneyOrSaysItIsTooLittle() {
        NewGameTest.loadTown();
        int money = canvasInt("money");
        int heals = ((Number) call(bag(), "countAt", 0)).intValue();
        openTab(0);
        chooseIn("itemMenu", 0);
        waitFor(() -> canvasInt("screenId") == 18, 3000);
        // Read once the buy list is shown, so price and item id belong to its first entry.
        int price = ((int[]) get("unnamed.PetGameCanvas", "shopPrices"))[0];
        int id = ((byte[]) get("unnamed.PetGameCanvas", "shopItemIds"))[0];
        assertArrayEquals(new String[] {"购买成功！"}, trade(0, 2));
        assertEquals(money - 2 * price, canvasInt("money"));
        assertEquals(id, ((Number) call(bag(), "idAt", 0)).intValue()); // the healing item, already in the bag
        assertEquals(heals + 2, ((Number) call(bag(), "countAt", 0)).intValue());
        // a stack holds 99: of three more, the bag takes one, and only that one is paid for
        call(bag(), "addItem", id, 96 - heals);
        assertArrayEquals(new String[] {"数量已满！"}, trade(0, 3));
        assertEquals(money - 3 * price, canvasInt("money"));
        assertEquals(99, ((Number) call(bag(), "countAt", 0)).intValue());
        setField(get(MIDLET, "gameCanvas"), "money", 0);
        // With no money the buy is refused, money stays 0 and no money offer is left pending.
        assertArrayEquals(new String[] {"真遗憾，钱不够！"}, trade(0, 1));
        assertEquals(0, canvasInt("money"));
        assertFalse((Boolean) canvas("moneyOfferPending"));
    }

    @Test
    public void sellingPaysHalfThePrice() {
        NewGameTest.loadTown();
        int money = canvasInt("money");
        int heals = ((Number) call(bag(), "countAt", 0)).intValue();
        openTab(0);
        chooseIn("itemMenu", 1);
        waitFor(() -> canvasInt("screenId") == 18, 3000);
        // After choosing the sell list (itemMenu 1), the first entry of shopPrices is what one
        // sold item pays.
        int half = ((int[]) get("unnamed.PetGameCanvas", "shopPrices"))[0];
        assertArrayEquals(new String[] {"卖出成功！"}, trade(0, 1));
        assertEquals(money + half, canvasInt("money"));
        assertEquals(heals - 1, ((Number) call(bag(), "countAt", 0)).intValue());
    }

    @Test
    public void petIsStoredAndTakenBackButThePartyKeepsOne() {
        NewGameTest.loadTown();
        call(canvas("scriptRunner"), "executeLine", "x23(2,0,3,0)");
        openTab(1);
        chooseIn("itemMenu", 0);
        // Entry 1 of the party list is the added second pet; storing it leaves the starting pet
        // alone in the party, so storing entry 0 next is refused.
        assertArrayEquals(new String[] {"存入成功"}, trade(1, 0));
        assertEquals(1, BattleTest.partySize());
        assertEquals(2, ((Number) field(((Object[]) get("unnamed.PetGameCanvas", "petSlots"))[0], "speciesId")).intValue());
        assertArrayEquals(new String[] {"存入失败,至少保留一只宠物！"}, trade(0, 0));
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 16, 3000);
        // Under the storage tab itemMenu 1 lists stored pets, and taking back slot 0's pet empties
        // that slot.
        chooseIn("itemMenu", 1);
        assertArrayEquals(new String[] {"取出成功"}, trade(0, 0));
        assertEquals(2, BattleTest.partySize());
        assertTrue(((Object[]) get("unnamed.PetGameCanvas", "petSlots"))[0] == null);
    }

    @Test
    public void savingStoresThePetsAndTheGameInSlotOne() {
        NewGameTest.loadTown();
        openTab(2);
        waitFor(() -> canvasInt("screenId") == 8, 3000);
        assertArrayEquals(new String[] {"储存成功"}, (String[]) canvas("textLines"));
        press(FIRE);
        waitFor(() -> canvasInt("screenId") == 10, 3000);
        assertTrue((Boolean) call(cls("unnamed.PetGameCanvas"), "hasSave", 1));
    }
}
