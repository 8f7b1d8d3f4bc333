package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FontBase {
	
	// KIND_VECTOR: device font (BuiltinFont), KIND_BITMAP: glyph atlas (BitmapFont)
	static final byte KIND_VECTOR = 0;
	static final byte KIND_BITMAP = 1;

	public byte lineHeight;
	public int fontId;
	public byte kind;				// KIND_VECTOR or KIND_BITMAP
	/**
	 * Both font kinds hand these settings to the same char table mapping.
	 */
	public byte tableIndex;			// 0 → none, otherwise 1-based index into TextCodec.altTables
	/**
	 * Used by bitmap fonts for diacritic remapping and for folding lowercase onto uppercase.
	 */
	public byte upperCase;			// non-zero: bitmap fonts remap through TextCodec.altTables[3]
	public boolean transliterate;
	public boolean inverted;
	
	public abstract void drawString(Graphics g, int x, int y, String s);
	
	public abstract void drawBytes(Graphics g, int x, int y, byte[] bb, int startpos, int len, boolean reversed);

	// returns the needed pixels to write the text
	public abstract int measureBytes(byte[] bb, int len);
	public abstract int stringWidth(String s);
	public abstract int charWidth(byte bb);
	
}
