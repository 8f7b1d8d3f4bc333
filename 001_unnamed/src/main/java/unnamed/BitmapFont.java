package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// bitmap font: a glyph width table followed by a PNG atlas holding every glyph
public class BitmapFont extends FontBase {
	
	private Image atlas;		// the full bitmap containing all glyphs
	private Graphics atlasGraphics;
	private DirectGraphics atlasDirect;
	
	private short[] glyphX;		// x/y position of each glyph in atlas
	private short[] glyphY;
	private byte[] glyphLeft;
	private byte[] glyphWidth;
	private byte[] glyphAdvance;
	
	public BitmapFont(String path, byte upperCase, boolean transliterate, byte tableIndex, boolean inverted) throws Exception {
		kind = KIND_BITMAP;
		this.tableIndex = tableIndex;
		this.upperCase = upperCase;
		this.inverted = inverted;
		this.transliterate = transliterate;
		fontId = hashName(path);
		
		UiHelper.gcIfLowMemory();
		
		glyphX = new short[256];
		glyphY = new short[256];
		glyphLeft = new byte[256];
		glyphWidth = new byte[256];
		glyphAdvance = new byte[256];
		
		// read the gs table, plus if available set of glyphs left and right pixels
		DataSource is = DataSource.open(path);
		
		boolean strip = false;
		// Width of an atlas row in pixels; a glyph that would cross it starts a new row, so it
		// must match the width the atlas PNG was laid out with.
		int rowWidth = 200;
		lineHeight = is.readByte();
		// a leading -1 marks a table with left/width/right per glyph
		if (lineHeight == -1) {
			lineHeight = is.readByte();
			strip = true;
			rowWidth = 192;
		}
		
		short glyphSX = 0;
		short glyphSY = 0;
		
		for (int i=0; i<256; i++) {
			
			byte left = 0;
			byte width;
			byte right = 0;
			if (strip) {
				left = is.readByte();
				width = is.readByte();
				right = is.readByte();
			} else {
				width = is.readByte();
			}
			
			// Glyph positions are not stored but rebuilt by packing widths left to right in code
			// order, so the table order must match the atlas exactly.
			if ((glyphSX + width) > rowWidth) {
				glyphSX = 0;
				glyphSY += lineHeight;
			}

			glyphX[i] = glyphSX;
			glyphY[i] = glyphSY;
			glyphLeft[i] = left; 
			glyphWidth[i] = width;
			// Advance is the full cell, e.g. left 1, width 5, right 2 gives 8 pixels, while only
			// width pixels are copied from the atlas.
			glyphAdvance[i] = (byte)(left+width+right);	

			glyphSX += width;
		}
		
		// read the atlas png
		int atlasPngSize = is.readIntLE();
		
		UiHelper.gcIfLowMemory();
		
		byte[] bytes = new byte[atlasPngSize];
		is.readBytes(bytes, 0, atlasPngSize);
		is.close();
		is = null;

		UiHelper.gcIfLowMemory();		
		
		// The check comes after the file buffer and stream are released so the decoded image has
		// the most room; the caller sees only a bare Exception.
		if (Runtime.getRuntime().freeMemory() < 30000) {
			throw new Exception(); // not enough memory for the atlas
		}
		
		atlas = DirectUtils.createImage(bytes, 0, atlasPngSize);
		atlasGraphics = atlas.getGraphics();
		atlasDirect = DirectUtils.getDirectGraphics(atlasGraphics);
		
		// if having inverted, draw the empty bitmapfont already inverted
		if (inverted) {
			invertAtlas();
		}
		
		// remap the upper 128 glyphs to match the current chartable
		byte[] mapperChar = null;
		if (tableIndex > 0) {
			mapperChar = TextCodec.altTables[tableIndex-1];
		}
		byte[] mapperDiacritic = null;
		if (upperCase > 0) {
			mapperDiacritic = TextCodec.altTables[3];
		}

		// Only the upper 128 codes are rebuilt, each from a source code found through up to three
		// table lookups; the lower 128 stay as loaded.
		if (mapperChar != null || mapperDiacritic != null || transliterate) {
			
			short[] glyphX2 = new short[128];
			short[] glyphY2 = new short[128];
			byte[] glyphLeft2 = new byte[128];
			byte[] glyphWidth2 = new byte[128];
			byte[] glyphAdvance2 = new byte[128];
			
			int pos1;
			int pos2;
			
			for (int i=0; i<128; i++) {
				
				if (mapperChar != null) {
					// A table entry below 128 gives a negative pos1, which skips the diacritic
					// lookup and lands pos2 in the lower half.
					pos1 = (mapperChar[i] & 0xff)-128;
				} else {
					pos1 = i;
				}
				if (mapperDiacritic != null && pos1 >= 0) {
					pos2 = (mapperDiacritic[pos1] & 0xff);
				} else {
					pos2 = pos1+128;
				}
				if (transliterate && pos2 >= 128) {
					pos2 = TextCodec.swapTable[pos2 - 128] & 0xff;
				}
				
				glyphX2[i] = glyphX[pos2];
				glyphY2[i] = glyphY[pos2];
				glyphLeft2[i] = glyphLeft[pos2];
				glyphWidth2[i] = glyphWidth[pos2];
				glyphAdvance2[i] = glyphAdvance[pos2];
			}
			
			// copy the used 128 glyph of each table to the actual table
			System.arraycopy(glyphX2, 0, glyphX, 128, 128);
			System.arraycopy(glyphY2, 0, glyphY, 128, 128);
			System.arraycopy(glyphLeft2, 0, glyphLeft, 128, 128);
			System.arraycopy(glyphWidth2, 0, glyphWidth, 128, 128);
			System.arraycopy(glyphAdvance2, 0, glyphAdvance, 128, 128);
			
			if (upperCase > 0) {
				// lowercase ascii letters use the uppercase glyphs
				System.arraycopy(glyphX, 65, glyphX, 97, 26);
				System.arraycopy(glyphY, 65, glyphY, 97, 26);
				System.arraycopy(glyphLeft, 65, glyphLeft, 97, 26);
				System.arraycopy(glyphWidth, 65, glyphWidth, 97, 26);
				System.arraycopy(glyphAdvance, 65, glyphAdvance, 97, 26);
			}
		}
		
	}
	
	private void invertAtlas() {
		// invert the whole atlas once so glyphs are drawn inverted
		UiHelper.invertArea(0, 0, atlas.getWidth(), atlas.getHeight(), atlasGraphics, atlasDirect);
	}
	
	public final void drawString(Graphics g, int x, int y, String s) {
		for (int i=0; i<s.length(); i++) {
			char code = s.charAt(i);
			// Characters above 255 fall back to glyph 0, the same as in stringWidth.
			if (code > 255) {
				code = 0;
			}
			if (glyphWidth[code] == 0) {
				continue;
			}
			
			// Glyphs wholly left of the screen are skipped; each is drawn after its left offset and
			// x advances by the whole cell, as in drawBytes and stringWidth.
			if ((x+glyphWidth[code]) >= 0) { 
				g.setClip(x+glyphLeft[code], y, glyphWidth[code], lineHeight);
				g.drawImage(atlas, x+glyphLeft[code]-glyphX[code], y-glyphY[code], Graphics.LEFT|Graphics.TOP);
			}
			
			x+=glyphAdvance[code];
		}
	}
	
	public final void drawBytes(Graphics g, int x, int y, byte[] bb, int pos, int len, boolean reversed) {
		
		int first = pos;
		int stop = pos+len;
		int step = 1;
		// When reversed is set the bytes are walked from the last one back to pos.
		if (reversed) {
			first = pos+len-1;
			stop = pos-1;
			step = -1;
		}
		boolean negativeLeft = false;
		int startX = x;
		for (int i=first; i != stop; i+=step) {
			// Bytes are signed in Java; adding 256 maps -1 to 255 so the value can index the
			// 256-entry tables.
			int code = bb[i];
			if (code < 0) {
				code = 256 + code;
			}			
			if (glyphWidth[code] == 0) {
				continue;
			} else if (glyphLeft[code] < 0) {
				negativeLeft = true;
			} else if ((x+glyphWidth[code]) >= 0) { 
				g.setClip(x+glyphLeft[code], y, glyphWidth[code], lineHeight);
				g.drawImage(atlas, x+glyphLeft[code]-glyphX[code], y-glyphY[code], Graphics.LEFT|Graphics.TOP);
			}
			x+=glyphAdvance[code];
		}
		if (negativeLeft == false) {
			return;							// no glyphs with a negative left offset
		}
		
		// second pass over glyphs with a negative left offset; no pixels are drawn here
		int secondX = startX;
		if (inverted == false) {
			g.setGrayScale(0);
		} else {
			g.setGrayScale(255);
		}
		// Clip spans 128 pixels wide from x 0 for the second pass.
		g.setClip(0, y, 128, lineHeight);
		for (int i=first; i != stop; i+=step) {
			int code = bb[i];
			if (code < 0) {
				code = 256 + code;
			}
			if (glyphWidth[code] == 0) {
				continue;
			}
			
			if (glyphLeft[code] < 0) {
				
				int column = 0;
				int pixelX = secondX + glyphLeft[code];
				while (column < glyphWidth[code]) {
					int row = 0;
					int pixelY = y;
					while (row < lineHeight) {
						pixelY++;
						row++;
					}
					pixelX++;
					column++;
				}
			}

			secondX+=glyphAdvance[code];
		}
		
		
		
	}
	
	public final int measureBytes(byte[] bb, int len) {
		int w = 0;
		for (int i=0; i<len; i++) {
			int code = bb[i];
			if (code < 0) {
				code = 256 + code;
			}			
			w += glyphAdvance[code];
		}
		return w;
	}
	
	public final int stringWidth(String s) {
		int w = 0;
		for (int i=0; i<s.length(); i++) {
			char code = s.charAt(i);
			if (code > 255) {
				code = 0;
			}
			w += glyphAdvance[code];
		}
		return w;
	}
	
	public final int charWidth(byte bb) {
		int code = bb;
		if (code < 0) {
			code = 256 + code;
		}		
		return glyphAdvance[code];
	}
	
	private static final int hashName(String str) {
		// Case is folded first, so paths differing only in letter case give the same id.
		str = str.toUpperCase();
		int value = 0;
		for (int i=0; i<str.length(); i++) {
			value = value + i;
			value = value ^ str.charAt(i);			
		}
		// Adds 1000 until the value is at least 1000; a negative sum stays negative only if the
		// loop would never end, so ids from here are always 1000 or more.
		for (; value < 1000; value += 1000) {
			;
		}
		return value;	
	}		
	
}
