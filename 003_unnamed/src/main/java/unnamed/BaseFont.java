package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A font for pages and menus: charset selects the char table, codePage the code page remap
 * (0 none), transliterate the swap table, inverted draws light on dark; fontId names the font in
 * the settings.
 */
public abstract class BaseFont {
    public byte fontType;
    /**
     * Only 0 and 1 are valid, as CharTables.decode indexes a two-entry table with it; nonzero also
     * upper-cases ASCII letters.
     */
    public byte charset;
    public byte codePage;
    public boolean transliterate;
    public boolean inverted;
    public int fontId;
    public byte lineHeight;

    public abstract void drawString(Graphics g, int x, int y, String text);

    public abstract void drawBytes(Graphics g, int x, int y, byte[] bytes, int offset, int length, boolean reverse);

    public abstract int measureBytes(byte[] bytes, int length);

    public abstract int stringWidth(String text);

    public abstract int charWidth(byte ch);
}
