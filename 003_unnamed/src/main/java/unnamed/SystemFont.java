package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Uses a platform font. Bytes become a string through assets.decode with this font's charset,
 * upper mapping and variant.
 */
public class SystemFont extends BaseFont {
    private Font font;

    public SystemFont(int face, int style, int size, byte language, boolean upper, byte variation, boolean invert) {
        fontType = 0;
        variant = variation;
        charset = language;
        inverted = invert;
        mapUpper = upper;
        // For this class the id is the size argument.
        fontId = size;
        // getFont takes face, style and size. Here face is fixed at 0, and the face and style
        // parameters fill the style and size slots.
        font = Font.getFont(0, face, style);
        height = (byte) font.getHeight();

    }

    public final void drawString(Graphics g, int x, int y, String text) {
        // Characters are converted with the platform default encoding.
        byte[] bytes = text.getBytes();
        drawBytes(g, x, y, bytes, 0, bytes.length, false);
    }

    public final void drawBytes(Graphics g, int x, int y, byte[] bytes, int offset, int length, boolean reverse) {
        if (length == 0)
            return;
        g.setFont(font);
        if (inverted)
            g.setGrayScale(255);
        else
            g.setGrayScale(0);
        String s = MIDlet1.assets.decode(charset, mapUpper, variant, bytes, offset, length, reverse);
        g.drawString(s, x, y, 0x10 | 4);
    }

    public final int measureBytes(byte[] bytes, int length) {
        if (length == 0)
            return 0;
        // Measures the same decoded string drawBytes would draw, so widths agree with drawing.
        String s = MIDlet1.assets.decode(charset, mapUpper, variant, bytes, 0, length, false);
        return font.stringWidth(s);
    }

    public final int stringWidth(String text) {
        if (text.length() == 0)
            return 0;
        byte[] bytes = text.getBytes();
        String s = MIDlet1.assets.decode(charset, mapUpper, variant, bytes, 0, bytes.length, false);
        return font.stringWidth(s);
    }

    public final int charWidth(byte ch) {
        byte[] cb = new byte[1];
        cb[0] = ch;
        String s = MIDlet1.assets.decode(charset, mapUpper, variant, cb, 0, 1, false);
        return font.stringWidth(s);
    }

}
