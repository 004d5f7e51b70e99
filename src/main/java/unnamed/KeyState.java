/*
 * Turns raw key codes into small game key numbers and stores the latest pressed key and held key
 * in static fields, with -1 meaning none. Game code polls consumePressed or consumeKey, which can
 * clear the pressed key so that one press is acted on only once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class KeyState {
    private static int pressedKey;
    private static int heldKey;

    public static void setPressedKey(int keyCode) {
        // The sign is dropped first, so a code of -3 maps the same as 3. Codes 1 to 5 give 0 to 4,
        // and only when that lookup fails is the second table tried.
        KeyState.pressedKey = KeyState.mapDirectionKey(Math.abs(keyCode));
        if(KeyState.pressedKey >= 0) {
            return;
        }

        KeyState.pressedKey = KeyState.mapOtherKey(Math.abs(keyCode));
    }

    public static void setHeldKey(int keyCode) {
        KeyState.heldKey = KeyState.mapDirectionKey(Math.abs(keyCode));
        if(KeyState.heldKey >= 0) {
            return;
        }

        KeyState.heldKey = KeyState.mapOtherKey(Math.abs(keyCode));
    }

    /**
     * Reports whether any mapped key is pending. With consume true, the pressed key is cleared
     * even when nothing was pending.
     */
    public static final boolean consumePressed(boolean consume) {
        boolean pressed;
        if(KeyState.pressedKey < 0) {
            pressed = false;
        }
        else {
            pressed = true;
        }

        if(consume) {
            KeyState.pressedKey = -1;
        }

        return pressed;
    }

    /**
     * Clears the pressed key only when it matches, so checking for one key does not swallow a
     * press meant for another.
     */
    public static final boolean consumeKey(int key, boolean consume) {
        boolean matches;
        if(KeyState.pressedKey != key) {
            matches = false;
        }
        else {
            matches = true;
        }

        if(consume && matches) {
            KeyState.pressedKey = -1;
        }

        return matches;
    }

    public static void clearPressed() {
        KeyState.pressedKey = -1;
    }

    public static void clearHeld() {
        KeyState.heldKey = -1;
    }

    private static int mapDirectionKey(int keyCode) {
        int result;
        switch(keyCode) {
            case 1: {
                result = 0;
                break;
            }
            default: {
                result = -1;
                break;
            }
            case 2: {
                result = 1;
                break;
            }
            case 3: {
                result = 2;
                break;
            }
            case 4: {
                result = 3;
                break;
            }
            case 5: {
                result = 4;
                break;
            }
        }

        return result;
    }

    /**
     * Codes 6 and 7 give 9 and 10, '#' gives 21, '*' gives 22, and '0' to '9' (codes 48 to 57)
     * give 11 to 20; for example, '5' gives 16. Anything else gives -1.
     */
    private static int mapOtherKey(int keyCode) {
        int result = -1;
        switch(keyCode) {
            case 6: {
                result = 9;
                break;
            }
            case 7: {
                result = 10;
                break;
            }
            case Canvas.KEY_POUND: {
                result = 21;
                break;
            }
            case Canvas.KEY_STAR: {
                result = 22;
                break;
            }
            default: {
                // Number keys '0'..'9'
                if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    result = 11 + (keyCode - Canvas.KEY_NUM0);
                }
                break;
            }
        }

        return result;
    }

    static {
        KeyState.pressedKey = -1;
        KeyState.heldKey = -1;
        Font.getFont(0, 0, Font.SIZE_SMALL);
        Font.getFont(0, 0, Font.SIZE_LARGE);
    }
}
