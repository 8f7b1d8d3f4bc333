/*
 * Draws and measures text with a system font. Each draw and each measure first turns bytes into a
 * string through MIDlet1.decoder, using this font's upperCase, transliterate and tableIndex
 * settings, then passes that string to the platform Font or Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BuiltinFont extends FontBase {
	
	private Font font;
		
	public BuiltinFont(int style, int size, int id, byte upperCase, boolean transliterate, byte tableIndex, boolean inverted) {
		kind = KIND_VECTOR;
		this.tableIndex = tableIndex;
		this.upperCase = upperCase;
		this.inverted = inverted;
		this.transliterate = transliterate;
		fontId = id;
		
		font = Font.getFont(Font.FACE_SYSTEM, style, size);
		lineHeight = (byte)font.getHeight();
	}
	
	public final void drawString(Graphics g, int x, int y, String s) {
		// Uses the platform default encoding, so the byte count is taken from the encoded bytes.
		byte[] bb = s.getBytes();
		drawBytes(g, x, y, bb, 0, bb.length, false);
	}
	
	public final void drawBytes(Graphics g, int x, int y, byte[] bb, int pos, int len, boolean reversed) {
		// Returns on empty input before it sets the font or colour on g.
		if (len == 0) {
			return;
		}		
		
		g.setFont(font);
		// Text is drawn black, or white when the font is inverted.
		if (inverted == false) {
			g.setGrayScale(0);
		} else {
			g.setGrayScale(255);
		}
		
		// decode the bytes to a string through the char tables
		String convertedText = MIDlet1.decoder.decode(upperCase, transliterate, tableIndex, bb, pos, len, reversed);
		
		g.drawString(convertedText, x, y, Graphics.LEFT|Graphics.TOP);
	}
	
	// returns the needed pixels to write the text
	public final int measureBytes(byte[] bb, int len) {
		if (len == 0) {
			return 0;
		} else {
			// Always decodes from offset 0 in forward order, whatever range drawBytes may use.
			return font.stringWidth(MIDlet1.decoder.decode(upperCase, transliterate, tableIndex, bb, 0, len, false));
		}		
	}
	
	public final int stringWidth(String s) {		
		if (s.length() == 0) {
			return 0;
		} else {
			byte[] bb = s.getBytes();
			return font.stringWidth(MIDlet1.decoder.decode(upperCase, transliterate, tableIndex, bb, 0, bb.length, false));
		}
	}	
	
	public final int charWidth(byte bb) {
		// Measures one byte decoded on its own, so it may differ from that byte's share of a
		// longer string's width.
		byte[] temp = new byte[1];
		temp[0] = bb;
		return font.stringWidth(MIDlet1.decoder.decode(upperCase, transliterate, tableIndex, temp, 0, 1, false));
	}	
	
}
