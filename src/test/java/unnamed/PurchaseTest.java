package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

/** Purchases: the story gate in the field, the portable shop, with the billing stand-in unpaid unless the test says paid. */
public class PurchaseTest {
    static final String CANVAS = "unnamed.PetGameCanvas";

    static int session(String field) {
        // The session is read from the smsCanvas of the canvas instance.
        Object session = field(field(get(CANVAS, "instance"), "smsCanvas"), "session");
        return ((Number) field(session, field)).intValue();
    }

    static boolean purchaseOpen() {
        return (Boolean) get(CANVAS, "purchaseScreenOpen");
    }

    /** From the town: through the trigger to the field, then talks to the guard until the purchase screen opens. */
    static void toGate() {
        MapTest.walkUpThroughTrigger("/02");
        talkToGuard();
    }

    static void talkToGuard() {
        BattleTest.approachAndTalk("guard");
        waitFor(PurchaseTest::purchaseOpen, 5000);
        // State 0 means the offer is shown and can be confirmed.
        waitFor(() -> session("state") == 0, 3000);
    }

    /** Confirms the offer until the stand-in has answered: 3 paid, 4 not paid. */
    static int send() {
        press(SOFT_LEFT);
        // Any state of 3 or more is taken, since 3 and 4 both end the exchange.
        waitFor(() -> session("state") >= 3, 5000);
        return session("state");
    }

    @After
    public void tearDown() {
        set("unnamed.Session", "paid", false);
        stop();
    }

    @Test
    public void unpaidStoryGateFailsAndGoesBackToTheTitle() {
        NewGameTest.loadTown();
        toGate();
        // Unpaid gives state 4. FIRE then leads to the title (screen 1), and the story stays
        // locked.
        assertEquals(4, send());
        press(FIRE);
        waitFor(() -> !purchaseOpen() && canvasInt("screenId") == 1, 5000);
        assertFalse((Boolean) get(CANVAS, "storyUnlocked"));
        assertTrue((Boolean) call(cls(CANVAS), "hasSave", 1));
        SaveTest.loadSlot(1); // saved by the failed purchase, next to the guard
        waitFor(() -> canvasInt("screenId") == 10 && NewGameTest.scriptState() == 5, 20000);
        talkToGuard();
        press(SOFT_RIGHT); // 返回 on the offer ends the same way
        waitFor(() -> !purchaseOpen() && canvasInt("screenId") == 1, 5000);
        assertFalse((Boolean) get(CANVAS, "storyUnlocked"));
    }

    @Test
    public void paidOffersGrantWhatTheyOfferAndAreKeptAcrossARestart() {
        NewGameTest.loadTown();
        set("unnamed.Session", "paid", true);
        toGate();
        assertEquals(3, send()); // the story takes two messages
        press(FIRE);
        // After the first message the session goes back to state 0 for the second.
        waitFor(() -> session("state") == 0, 3000);
        assertEquals(3, send());
        press(FIRE);
        waitFor(() -> !purchaseOpen(), 5000);
        assertTrue((Boolean) get(CANVAS, "storyUnlocked"));
        int[] vars = (int[]) get("unnamed.ScriptRunner", "varValues");
        // The last script variable is 1 once the story is unlocked.
        assertEquals(1, vars[vars.length - 1]);
        waitFor(() -> canvasInt("screenId") == 7, 5000); // the story goes on past the gate
        assertEquals("守卫", canvas("speakerName"));

        // after a restart the flag is read back from jlwg_sms; the field's autosave is loaded
        SaveTest.loadSlot(0);
        waitFor(() -> canvasInt("screenId") == 10 && NewGameTest.scriptState() == 5, 20000);
        assertTrue((Boolean) get(CANVAS, "storyUnlocked"));
        set("unnamed.Session", "paid", true); // a restart starts the stand-in unpaid again
        int money = canvasInt("money");
        press(SOFT_RIGHT);
        // On the map the right soft key opens the portable shop, screen 27.
        waitFor(() -> canvasInt("screenId") == 27, 3000);
        buy(0);
        assertTrue((Boolean) get(CANVAS, "quadExpBought"));
        // Offer 0 sets quadExpBought and adds 2000 money.
        assertEquals(money + 2000, canvasInt("money"));
        press(SOFT_LEFT); // a second time: refused
        waitFor(() -> canvasInt("screenId") == 8, 3000);
        assertArrayEquals(new String[] {"已经购买"}, (String[]) canvas("textLines"));
        waitFor(() -> canvasInt("screenId") == 27, 15000);
        // RIGHT steps to the next offer; buy checks the index it expects.
        press(RIGHT);
        buy(1);
        // Offer 1 adds 100000 more.
        assertEquals(money + 2000 + 100000, canvasInt("money"));
        press(RIGHT);
        int slots = ((Number) call(ShopTest.bag(), "countSlots")).intValue();
        buy(2);
        assertEquals(slots + 5, ((Number) call(ShopTest.bag(), "countSlots")).intValue()); // 30 was there: 33..48 are new

        // too little money at the town's shop: the money offer follows the message
        press(SOFT_RIGHT);
        waitFor(() -> canvasInt("screenId") == 10, 3000);
        MapTest.walkUpThroughTrigger("/01");
        // With money 0, buying one item at the town's shop fails.
        setField(get(MIDLET, "gameCanvas"), "money", 0);
        BattleTest.approachAndTalk("shop");
        TalkTest.choose(0);
        ShopTest.chooseIn("tabMenu", 0);
        ShopTest.chooseIn("itemMenu", 0);
        waitFor(() -> canvasInt("screenId") == 18, 3000);
        assertArrayEquals(new String[] {"真遗憾，钱不够！"}, ShopTest.trade(0, 1));
        waitFor(PurchaseTest::purchaseOpen, 3000);
        // The purchase screen opens by itself after the message, with pendingAction 2.
        assertEquals(2, getInt(CANVAS, "pendingAction"));
        waitFor(() -> session("state") == 0, 3000);
        assertEquals(3, send());
        press(FIRE);
        waitFor(() -> !purchaseOpen(), 5000);
        // Starting from 0, the money offer leaves exactly 100000.
        assertEquals(100000, canvasInt("money"));
        // A restart with saves kept: both flags must be there again afterwards.
        stop();
        StartTest.toTitle(SOFT_RIGHT, true);
        assertTrue((Boolean) get(CANVAS, "storyUnlocked"));
        assertTrue((Boolean) get(CANVAS, "quadExpBought"));
    }

    /** Buys the portable shop's current offer with one paid message. */
    static void buy(int offer) {
        // Stops a lost RIGHT press from buying the wrong offer.
        assertEquals(offer, canvasInt("buyMenuIndex"));
        press(SOFT_LEFT);
        waitFor(PurchaseTest::purchaseOpen, 3000);
        waitFor(() -> session("state") == 0, 3000);
        assertEquals(3, send());
        press(FIRE);
        waitFor(() -> !purchaseOpen(), 5000);
        waitFor(() -> (Boolean) canvas("anyKeyPrompt"), 3000); // the game was hidden: its first key only wakes it
        press(FIRE);
        waitFor(() -> !(Boolean) canvas("anyKeyPrompt"), 3000);
    }
}
