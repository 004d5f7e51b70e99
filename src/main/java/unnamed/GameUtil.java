/*
 * Gathers shared helpers for clipped drawing of images, animation frames and digit strips, and for
 * bounded random numbers. It also splits text and wraps it by width, draws outlined text, reads
 * whole streams and loads images stored with their PNG body split into reversed 100-byte blocks.
 * Every drawing call sets its own clip and uses the shared anchor, so later drawing elsewhere may
 * need resetClip first. The static block seeds the shared Random from the clock and builds the
 * fixed header and trailer bytes that both image loaders wrap around each body.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    public static int anchor;
    private static byte[] pngHeader;
    private static byte[] pngTrailer;
    public static Random random;

    /**
     * Swaps transform 0 with 2 and 1 with 3, the pairs of unrotated Sprite transforms that differ
     * only by a horizontal mirror. Every other value, including the quarter-turn transforms 4 to
     * 7, gives 0.
     */
    public static int mirrorTransform(int transformType) {
        int result;
        switch (transformType) {
            default:
                result = 0;
                break;
            case 0:
                result = 2;
                break;
            case 1:
                result = 3;
                break;
            case 2:
                result = 0;
                break;
            case 3:
                result = 1;
                break;
        }

        return result;
    }

    public static void drawTransformedRegion(Graphics g, Image image, int x, int y, int width, int height, int transformType, int drawX, int drawY) {
        // Transforms 4 to 7 turn the region by a quarter, so its drawn width and height trade
        // places and the clip must swap them to cover it.
        if (transformType < 0x0004) {
            g.setClip(drawX, drawY, width, height);
        }
        else {
            g.setClip(drawX, drawY, height, width);
        }

        g.drawRegion(image, x, y, width, height, transformType, drawX, drawY, GameUtil.anchor);
    }

    public static void drawFrame(Graphics g, Image image, int frameIndex, int frameWidth, int frameHeight, int transformType, int drawX, int drawY) {
        // Frames are laid out row by row. For example, a 64-wide image with 16-wide frames has 4
        // columns, so frame 5 comes from column 1, row 1, giving srcX 16 and srcY equal to
        // frameHeight.
        int columns = image.getWidth() / frameWidth;
        int srcX = frameWidth * (frameIndex % columns);
        int srcY = frameHeight * (frameIndex / columns);
        GameUtil.drawTransformedRegion(g, image, srcX, srcY, frameWidth, frameHeight, transformType, drawX, drawY);
    }

    public static void drawRotatedImage(Graphics g, Image image, int drawX, int drawY, int transformType) {
        // Untransformed images skip drawRegion and are drawn whole, still clipped to their own
        // bounds.
        if (transformType == 0x0000) {
            g.setClip(drawX, drawY, image.getWidth(), image.getHeight());
            g.drawImage(image, drawX, drawY, GameUtil.anchor);
        }
        else {
            GameUtil.drawTransformedRegion(g, image, 0x0000, 0x0000, image.getWidth(), image.getHeight(), transformType, drawX, drawY);
        }

    }

    /**
     * Returns a value in [min, max), so max itself comes back only when min equals max; min
     * greater than max yields -1. For example, min 3 and max 7 gives 3 plus a non-negative number
     * mod 4, which is one of 3 to 6.
     */
    public static int randomRange(int min, int max) {
        int result;
        if(min > max) {
            result = -1;
        }
        else if(min == max) {
            result = max;
        }
        else {
            // The unsigned shift drops the sign bit, so the remainder is never negative.
            result = min + (GameUtil.random.nextInt() >>> 1) % (max - min);
        }
        return result;
    }

    /**
     * Returns 0 to maxValue - 1. A maxValue of zero or less is treated as 1, so the result is then
     * always 0.
     */
    public static int randomInt(int maxValue) {
        int value;
        if(maxValue <= 0) {
            value = 1;
        }
        else {
            value = maxValue;
        }
        return (GameUtil.random.nextInt() >>> 1) % value;
    }

    /**
     * Splits at newlines, and also wherever the next character would make the line reach maxWidth,
     * even in the middle of a word; that character then begins the next line. Newlines are not
     * kept in the output.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        int breakLine;
        int lineStart = 0;
        Vector lines = new Vector();
        // The appended newline makes the loop emit the final line. Text that already ends with a
        // newline therefore yields a trailing empty line, so "ab\n" gives "ab" and "".
        String source = new StringBuffer().append(text).append('\n').toString();
        int index = 0;
        while(index < source.length()) {
            breakLine = 0;
            if(source.charAt(index) == 10) {
                breakLine = 1;
            }
            else if(font.substringWidth(source, lineStart, (index - lineStart) + 1) >= maxWidth) {
                breakLine = 1;
            }

            if(breakLine != 0) {
                lines.addElement(source.substring(lineStart, index));
                lineStart = index;
                if(source.charAt(index) == 10) {
                    lineStart = index + 1;
                }
            }

            ++index;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Keeps empty pieces: "a,,b" split on ',' gives "a", "", "b", and a trailing delimiter adds a
     * final empty string. Text without the delimiter comes back as one element.
     */
    public static String[] splitByChar(String text, char delimiter) {
        int start = 0;
        Vector parts = new Vector();
        int index;
        while((index = text.indexOf(delimiter, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + 1;
        }

        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String[] splitLines(String text) {
        return GameUtil.splitByChar(text, '\n');
    }

    /**
     * Word-aware wrap: when the current line reaches maxWidth, it breaks after the last space seen
     * in that line, so the space stays at the end of the line. If the line holds no space past its
     * start, the word is cut before the current character and a space is appended to that piece.
     * Embedded newlines get no special handling.
     */
    public static String[] wrapWords(String text, int maxWidth, Font font) {
        int length = text.length();
        int lineStart = 0;
        int lineEnd = 0;
        int lastSpaceIndex = 0;
        Vector lines = new Vector();
        int index = 0;
        while(index < length) {
            int emitLine = 0;
            int appendSpace = 0;
            char currentChar = text.charAt(index);
            // The last character closes the final line before any width check, so it is never
            // pushed onto a new line, even when it overflows.
            if(index == length - 1) {
                lineEnd = index + 1;
                emitLine = 1;
            }
            else {
                if(currentChar == 0x0020) {
                    lastSpaceIndex = index;
                }

                if(font.substringWidth(text, lineStart, (index - lineStart) + 1) >= maxWidth) {
                    if(currentChar != 0x0020) {
                        // No space inside the current line: break the word itself
                        if(lastSpaceIndex <= lineStart) {
                            lineEnd = index;
                            appendSpace = 1;
                        }
                        else {
                            lineEnd = lastSpaceIndex + 1;
                        }
                    }
                    else {
                        // An overflowing space is kept as the last character of the line it ends,
                        // and the next line starts after it.
                        lineEnd = index + 1;
                    }

                    emitLine = 1;
                }
            }

            if(emitLine != 0) {
                String line = text.substring(lineStart, lineEnd);
                if(appendSpace != 0) {
                    line = new StringBuffer().append(line).append(" ").toString();
                }

                lines.addElement(line);
                lineStart = lineEnd;
            }

            ++index;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel up, down, left and right, then
     * once in color on top, which gives a one-pixel outline.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outlineColor, byte alignment) {
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, GameUtil.anchor);
        g.drawString(text, x, y + 1, GameUtil.anchor);
        g.drawString(text, x - 1, y, GameUtil.anchor);
        g.drawString(text, x + 1, y, GameUtil.anchor);
        g.setColor(color);
        g.drawString(text, x, y, GameUtil.anchor);
    }

    public static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outlineColor) {
        GameUtil.drawOutlinedString(g, text, x, y, color, outlineColor, ((byte)0));
    }

    /**
     * Draws each character from a horizontal strip of cellWidth-wide glyphs by clipping to one
     * cell and shifting the whole strip left. A one-character String's hashCode equals its char
     * code, so subtracting 48 turns '0' to '9' into cells 0 to 9. '/' (-1) draws cell 10 whole,
     * while '+' (-5) and '-' (-3) reuse cell 10 with a half-height clip and a vertical shift.
     * Other characters below '0' draw nothing but still advance the position.
     */
    public static void drawImageDigits(Graphics g, Image image, String text, int x, int y, int cellWidth, int cellHeight) {
        int length = text.length();
        int height = image.getHeight();
        int i;
        for(i = 0; i < length; ++i) {
            String character = text.substring(i, i + 1);
            int drawX = x + (cellWidth * i);
            if(character.hashCode() - 48 >= 0) {
                g.setClip(drawX, y, cellWidth, height);
                // For example, digit '3' with 8-wide cells draws the strip at drawX - 24, which
                // puts cell 3 under the clip.
                g.drawImage(image, drawX - (cellWidth * (character.hashCode() - 48)), y, GameUtil.anchor);
            }
            else if(character.hashCode() - 48 == -1) {
                g.setClip(drawX, y, cellWidth, height);
                g.drawImage(image, drawX - (cellWidth * 10), y, GameUtil.anchor);
            }
            else if(character.hashCode() - 48 == -5) {
                g.setClip(drawX, y + 5, cellWidth, (height / 2) + 1);
                g.drawImage(image, drawX - (cellWidth * 10), y - 5, GameUtil.anchor);
            }
            else {
                if(character.hashCode() - 48 != -3) {
                    continue;
                }

                g.setClip(drawX, y + 5, cellWidth, height / 2);
                g.drawImage(image, drawX - (cellWidth * 10), y + 6, GameUtil.anchor);
            }
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static final void drawCenteredText(Graphics g, String text, int x, int y, int width, int height) {
        g.setFont(PetGameCanvas.smallFont);
        // Centers the text horizontally across 240 pixels at row y, drawing it in the small font
        // as white (-1) over a black outline. The small font stays set on g afterwards.
        GameUtil.drawOutlinedString(g, text, (0x00F0 - PetGameCanvas.smallFont.stringWidth(text)) >> 1, y, -1, 0, ((byte)0));
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so rectangles that only touch count as overlapping. For example, x1
        // 0 with w1 10 and x2 10 overlap on x.
        return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
    }

    /**
     * Reads in 64-byte chunks until the end of the stream, then closes the input. Any exception,
     * including one from a null stream, is printed and gives null.
     */
    public static byte[] readAll(InputStream inputStream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[64];
            int bytesRead;
            while((bytesRead = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            inputStream.close();

            byte[] result = buffer.toByteArray();
            buffer.close();
            return result;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void printError(Exception e) {
        e.printStackTrace();
    }

    // The resource holds a 4-byte length and the PNG body in reversed 100-byte blocks;
    // the PNG header and trailer are added back here.
    public static Image loadImage(String resourcePath) {
        try {
            DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
            byte[] lengthBytes = new byte[4];
            inputStream.readFully(lengthBytes);
            // The length is read as a big-endian 32-bit value, with byte 0 the most significant
            // and byte 3 the least. For example, bytes 00 00 01 2C give 300.
            int dataLength = (((lengthBytes[3] & 0xFF) + ((lengthBytes[0] & 0xFF) << 24)) + ((lengthBytes[1] & 0xFF) << 16)) + ((lengthBytes[2] & 0xFF) << 8);
            // The buffer holds the fixed header, then the body, then the fixed trailer. Both fixed
            // parts are copied in before the body is read between them.
            byte[] data = new byte[(GameUtil.pngHeader.length + dataLength) + GameUtil.pngTrailer.length];
            System.arraycopy(GameUtil.pngHeader, 0, data, 0, GameUtil.pngHeader.length);
            System.arraycopy(GameUtil.pngTrailer, 0, data, data.length - GameUtil.pngTrailer.length, GameUtil.pngTrailer.length);
            // Blocks are stored last block first. The partial block (dataLength % 100) comes first
            // in the stream and fills the end of the body; each full block then fills the 100
            // bytes before the previous one. For example, a 250-byte body reads 50 bytes into body
            // offsets 200-249, then 100 into 100-199, then 100 into 0-99.
            int chunkCount = dataLength / 0x00000064;
            int modulo = dataLength % 0x0064;
            int offset = GameUtil.pngHeader.length + dataLength;
            if(modulo != 0) {
                offset -= modulo;
                inputStream.readFully(data, offset, modulo);
            }

            for(modulo = chunkCount - 1; modulo >= 0; --modulo) {
                offset -= 0x0064;
                inputStream.readFully(data, offset, 0x0064);
            }

            inputStream.close();
            // Any failure, such as a missing resource (a null stream) or a short read, prints the
            // path and the stack trace and returns null.
            return Image.createImage(data, 0x0000, data.length);
        }
        catch(Exception e) {
            System.out.println(resourcePath);
            e.printStackTrace();
            return null;
        }
    }

    // Same as loadImage, then overwrites the bytes from offset 41 with the second resource (minus its 4-byte prefix).
    public static Image loadImageWithData(String imagePath, String dataPath) {
        try {
            DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream(imagePath));
            byte[] lengthBytes = new byte[4];
            inputStream.readFully(lengthBytes);
            int dataLength = (((lengthBytes[3] & 0xFF) + ((lengthBytes[0] & 0xFF) << 24)) + ((lengthBytes[1] & 0xFF) << 16)) + ((lengthBytes[2] & 0xFF) << 8);
            byte[] fileData = new byte[(GameUtil.pngHeader.length + dataLength) + GameUtil.pngTrailer.length];
            System.arraycopy(GameUtil.pngHeader, 0, fileData, 0, GameUtil.pngHeader.length);
            System.arraycopy(GameUtil.pngTrailer, 0, fileData, fileData.length - GameUtil.pngTrailer.length, GameUtil.pngTrailer.length);
            int chunkCount = dataLength / 0x00000064;
            int modulo = dataLength % 0x0064;
            int offset = GameUtil.pngHeader.length + dataLength;
            if(modulo != 0) {
                offset -= modulo;
                inputStream.readFully(fileData, offset, modulo);
            }

            for(modulo = chunkCount - 1; modulo >= 0; --modulo) {
                offset -= 0x0064;
                inputStream.readFully(fileData, offset, 0x0064);
            }

            inputStream.close();
            byte[] overlayData = GameUtil.readAll("".getClass().getResourceAsStream(dataPath));
            // If the copied bytes would run past the end of the rebuilt buffer, arraycopy throws;
            // the catch below then turns that into a null result.
            System.arraycopy(overlayData, 4, fileData, 41, overlayData.length - 4);
            return Image.createImage(fileData, 0x0000, fileData.length);
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * search must occur in source, and only its first match is replaced; when search is absent,
     * substring(0, -1) throws. For example, replacing "%" with "7" in "HP %/%" gives "HP 7/%".
     */
    public static final String replaceFirst(String source, String search, String replacement) {
        int index = source.indexOf(search);
        int searchLength = search.length();
        String prefix = source.substring(0, index);
        source = source.substring(index + searchLength);
        return new StringBuffer().append(prefix).append(replacement).append(source).toString();
    }

    public static final void resetClip(Graphics g) {
        // Restores the clip to the full 240 by 320 area, undoing the clips that the drawing
        // helpers above leave behind.
        g.setClip(0x0000, 0x0000, 0x00F0, 0x0140);
    }

    static {
        // 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so every helper positions by its top-left
        // corner.
        GameUtil.anchor = 20;
        GameUtil.pngHeader = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
        GameUtil.pngTrailer = new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        GameUtil.random = new Random(System.currentTimeMillis());
        // Draws one image onto another and reads a pixel back through DirectGraphics; the result is not used
        Image sourceImage = Image.createImage(1, 1);
        int[] testArray = new int[1];
        Image testImage = Image.createImage(1, 1);
        Graphics testGraphics = testImage.getGraphics();
        testGraphics.drawImage(sourceImage, 0x0000, 0x0000, GameUtil.anchor);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(testGraphics);
        directGraphics.getPixels(testArray, 0x0000, 0x0001, 0x0000, 0x0000, 0x0001, 0x0001, DirectGraphics.TYPE_INT_8888_ARGB);
    }

}
