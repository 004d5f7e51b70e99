// Stand-in for com.nokia.mid.ui.DirectUtils (Nokia UI API, a vendor library that no package registry serves).
// Own code, holding only what this project calls: getDirectGraphics(Graphics), used by GameUtil's start-up probe.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics for the given Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        // The result ignores g, unlike Nokia's, which reads and draws through that Graphics.
        return new Direct();
    }

    private static final class Direct implements DirectGraphics {

        public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            if (format != TYPE_INT_8888_ARGB) {
                throw new IllegalArgumentException("unsupported pixel format " + format);
            }
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("negative size");
            }
            if (width == 0 || height == 0) {
                return;
            }
            int last = offset + (height - 1) * scanlength + width - 1;
            if (offset < 0 || last >= pixels.length || offset + (height - 1) * scanlength < 0) {
                throw new ArrayIndexOutOfBoundsException(last);
            }
            // MIDP 2.0 cannot read pixels back from a Graphics (only from an Image, which a Graphics does not
            // expose), so the rectangle reads as fully transparent. The only caller ignores the values.
            for (int row = 0; row < height; row++) {
                int start = offset + row * scanlength;
                for (int col = 0; col < width; col++) {
                    pixels[start + col] = 0;
                }
            }
        }
    }
}
