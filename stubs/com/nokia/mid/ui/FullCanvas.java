// Stand-in for com.nokia.mid.ui.FullCanvas (Nokia UI API, a vendor library that no package registry serves).
// Own code, written from its one use in this project: the main canvas extends it. Nokia's FullCanvas is a Canvas
// that covers the whole screen; on MIDP 2.0 that is a Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands stay allowed here, unlike Nokia's FullCanvas, whose addCommand throws.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
