// Stand-in for the SMS billing SDK's Session class, which is not in this repo and which no package registry serves.
// Own code, written from what GameCanvas (the purchase screen) and LoginThread (its send worker) use. It never sends
// anything and never charges: every send answers "not paid", unless a test calls setPaid(true).
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Session {
    /** State: 0 offer with its text, 1 offer without text, 2 sending, 3 paid, 4 not paid. */
    byte state;
    final Handler panel;

    // layout read by GameCanvas.paint
    final int width;
    final int height;
    final int topMargin;
    final int clipHeight;
    final int lineGap;
    final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String leftLabel = "";
    String rightLabel = "";
    Animator animator;

    // the send, run by LoginThread: connecting turns true when it has ended, success tells whether it was paid
    volatile boolean connecting;
    volatile boolean success;
    String username = "";
    String password = "";
    /** Messages paid so far for this offer, and messages it needs. */
    int coins;
    int price;

    // key bits: pressed/released since the last tick (Next), in this tick (Now), and held
    int keysPressedNext;
    int keysReleasedNext;
    int keysPressedNow;
    int keysReleasedNow;
    int keysHeld;

    private static boolean paid;

    /** Tests only: makes every later send answer paid (true) or not paid (false, the default). */
    static void setPaid(boolean answer) {
        paid = answer;
    }

    Session(int width, int height, Handler panel, MIDlet midlet) {
        this.width = width;
        this.height = height;
        this.panel = panel;
        lineGap = font.getHeight() + 4;
        topMargin = lineGap;
        clipHeight = height - topMargin - 2 * lineGap;
    }

    /** Shows an offer that needs the given number of messages. */
    void showText(String text, int messagesNeeded, int offerId, byte feeCode) {
        price = messagesNeeded;
        coins = 0;
        connecting = false;
        success = false;
        setMessage(text);
        setState((byte) 0);
    }

    void setMessage(String text) {
        animator = new Animator(text == null ? "" : text, width - 2, clipHeight, font.getHeight() + 2, 1, font);
    }

    void hideDialog() {
        animator = null;
    }

    /** Left soft key and fire confirm (bit 4), the right soft key cancels (bit 8). */
    static int keyMask(int keyCode) {
        switch (Math.abs(keyCode)) {
        case 5:
        case 6:
            return 4;
        case 7:
            return 8;
        default:
            return 0;
        }
    }

    void onKey(int keyCode) {
        keysPressedNext |= keyMask(keyCode);
    }

    boolean keyDown(int mask) {
        return (keysPressedNow & mask) != 0;
    }

    /** Entering state 2 starts the send on a LoginThread. */
    void setState(byte newState) {
        state = newState;
        leftLabel = newState == 2 ? "" : "确定";
        rightLabel = newState <= 1 ? "返回" : "";
        if (newState == 2) {
            connecting = false;
            success = false;
            new LoginThread(this).start();
        }
    }

    /** The send: nothing leaves the device; it answers paid only after a test's setPaid(true). */
    boolean login(String number, String text) {
        if (!paid) {
            return false;
        }
        coins++;
        return true;
    }

    void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (state <= 1) {
            g.setColor(0xF5E78C); // light panel under the offer text, which GameCanvas draws in black
            g.fillRect(0, topMargin + 2, width, clipHeight);
        }
    }

    void drawHeader(Graphics g) {
        g.setColor(0xF5E78C);
        g.drawString("购买", width / 2, 2, Graphics.TOP | Graphics.HCENTER);
    }

    void close() {
        animator = null;
    }
}
