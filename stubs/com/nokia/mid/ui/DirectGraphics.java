// Stand-in for com.nokia.mid.ui.DirectGraphics (Nokia UI API, a vendor library that no package registry serves).
// Own code, holding only what this project calls: GameUtil's start-up probe reads pixels through it.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Pixel format: one int per pixel, 8 bits each of alpha, red, green, blue. */
    int TYPE_INT_8888_ARGB = 8888;

    /**
     * Copies the pixels of the rectangle (x, y, width, height) into pixels, row by row, starting at offset,
     * scanlength ints apart. Only TYPE_INT_8888_ARGB is supported.
     */
    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
