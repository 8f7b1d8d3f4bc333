/*
 * Draws and measures text with a platform font, turning bytes into a string through the shared
 * decoder first. Widths come from the decoded string, so they match what drawBytes renders.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Uses a platform font. Bytes become a string through decoder.decode with this font's charset,
 * swap table and code page.
 */
public class SystemFont extends BaseFont {
    private Font font;

    public SystemFont(int style, int size, int id, byte charsetIndex, boolean swap, byte codePageIndex, boolean invert) {
        fontType = 0;
        codePage = codePageIndex;
        charset = charsetIndex;
        inverted = invert;
        transliterate = swap;
        fontId = id;
        // Always the system face.
        font = Font.getFont(Font.FACE_SYSTEM, style, size);
        // The line height is the font's height, cast to a byte.
        lineHeight = (byte) font.getHeight();

    }

    public final void drawString(Graphics g, int x, int y, String text) {
        // The string becomes bytes in the platform default encoding and goes through the same
        // decode path as byte input.
        byte[] bytes = text.getBytes();
        drawBytes(g, x, y, bytes, 0, bytes.length, false);
    }

    public final void drawBytes(Graphics g, int x, int y, byte[] bytes, int offset, int length, boolean reverse) {
        // An empty range draws nothing and leaves the font and colour unchanged.
        if (length == 0)
            return;
        g.setFont(font);
        // Text is grey 255 for an inverted font, otherwise grey 0.
        if (inverted)
            g.setGrayScale(255);
        else
            g.setGrayScale(0);
        String s = MIDlet1.decoder.decode(charset, transliterate, codePage, bytes, offset, length, reverse);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int measureBytes(byte[] bytes, int length) {
        if (length == 0)
            return 0;
        String s = MIDlet1.decoder.decode(charset, transliterate, codePage, bytes, 0, length, false);
        return font.stringWidth(s);
    }

    public final int stringWidth(String text) {
        if (text.length() == 0)
            return 0;
        byte[] bytes = text.getBytes();
        String s = MIDlet1.decoder.decode(charset, transliterate, codePage, bytes, 0, bytes.length, false);
        return font.stringWidth(s);
    }

    /**
     * Decodes the single byte on its own, so the result is the width of whatever string it decodes
     * to.
     */
    public final int charWidth(byte ch) {
        byte[] cb = new byte[1];
        cb[0] = ch;
        String s = MIDlet1.decoder.decode(charset, transliterate, codePage, cb, 0, 1, false);
        return font.stringWidth(s);
    }

}
