/*
 * Text style backed by a device system font. Every draw and measure call first turns the bytes
 * into a String through MIDlet1.charTables.decode, using the style's upper-case setting,
 * transliteration flag and code page. It then passes that String to the lcdui Graphics or Font.
 * lineHeight is the font height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FontTextStyle extends FontBase
{
	private Font font;

	public FontTextStyle( int fontStyle, int fontSize, int id, byte upper, boolean swap, byte page, boolean invert )
	{
		fontType = 0;
		codePage = page;
		upperCase = upper;
		inverted = invert;
		transliterate = swap;
		fontId = id;
		// Only style and size come from the caller.
		font = Font.getFont( Font.FACE_SYSTEM, fontStyle, fontSize );
		lineHeight = (byte)font.getHeight();
	}

	public final void drawText( Graphics g, int x, int y, String text )
	{
		drawBytes( g, x, y, text.getBytes(), 0, text.length(), false );
	}

	public final void drawBytes( Graphics g, int x, int y, byte bytes[], int offset, int length, boolean reversed )
	{
		// Empty input draws nothing and never reaches decode.
		if( length == 0 )
		{
			return;
		}
		g.setFont( font );
		if( inverted )
		{
			// Inverted styles draw in white (gray 255), the others in black (gray 0).
			g.setGrayScale( 255 );
		} else
		{
			g.setGrayScale( 0 );
		}
		// (x, y) is the top-left corner of the text.
		g.drawString( MIDlet1.charTables.decode( upperCase, transliterate, codePage, bytes, offset, length, reversed ), x, y, Graphics.TOP | Graphics.LEFT );
	}

	public final int measureBytes( byte bytes[], int length )
	{
		if( length == 0 )
		{
			return 0;
		} else
		{
			return font.stringWidth( MIDlet1.charTables.decode( upperCase, transliterate, codePage, bytes, 0, length, false ) );
		}
	}

	public final int measureString( String text )
	{
		if( text.length() == 0 )
		{
			return 0;
		} else
		{
			return font.stringWidth( MIDlet1.charTables.decode( upperCase, transliterate, codePage, text.getBytes(), 0, text.length(), false ) );
		}
	}

	public final int measureByte( byte value )
	{
		// Wraps the single byte in a one-element array so it is decoded exactly like a run of
		// bytes.
		byte bytes[] = new byte[1];
		bytes[0] = value;
		return font.stringWidth( MIDlet1.charTables.decode( upperCase, transliterate, codePage, bytes, 0, 1, false ) );
	}
}
