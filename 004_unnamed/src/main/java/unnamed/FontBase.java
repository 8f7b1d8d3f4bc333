/*
 * Shared metrics, code-page settings, and the draw and measure calls that each font type provides.
 * Resources.createFont hands fonts out as this type, whether bitmap or system-font based.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FontBase
{
	public byte lineHeight;
	public int fontId;
	public byte fontType;
	/**
	 * 0 means none, otherwise a 1-based index into CharTables.tables.
	 */
	public byte codePage;
	public byte upperCase;
	public boolean transliterate;
	public boolean inverted;

	public abstract void drawText( Graphics g, int x, int y, String text );

	public abstract void drawBytes( Graphics g, int x, int y, byte bytes[], int offset, int length, boolean reversed );

	public abstract int measureBytes( byte bytes[], int length );

	public abstract int measureString( String text );

	public abstract int measureByte( byte value );
}
