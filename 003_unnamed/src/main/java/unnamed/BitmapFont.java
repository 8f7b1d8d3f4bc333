/*
 * Loads a bitmap font from a resource, which holds metrics for 256 codes followed by an image
 * atlas, and draws and measures text with it. The constructor works out where each glyph sits in
 * the atlas, builds the image and may flip its pixels. It may also rewrite the entries for codes
 * 128..255 and 97..122 through CharTables, so that later lookups need no translation. All drawing
 * and measuring methods index the same five per-code arrays, so a measured width always matches
 * how far the pen moves. Byte input is read as unsigned, 0..255.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont extends BaseFont {
    private Image image;
    private ExtendedImage extImage;

    /**
     * Per-code tables, each indexed 0..255: the glyph's top-left in the atlas, its left bearing,
     * its drawn width, and its pen advance (bearing + width + right side).
     */
    private short[] srcX;
    private short[] srcY;
    private byte[] bearingLeft;
    private byte[] glyphWidth;
    private byte[] advance;

    public BitmapFont(String fontName, byte charsetIndex, boolean swap, byte codePageIndex, boolean invert) {
        fontType = 1;
        codePage = codePageIndex;
        charset = charsetIndex;
        inverted = invert;
        transliterate = swap;
        fontId = hashName(fontName);
        AppUi.collectGarbageIfLow();
        srcX = new short[256];
        srcY = new short[256];
        bearingLeft = new byte[256];
        glyphWidth = new byte[256];
        advance = new byte[256];

        ByteSource resource = ByteSource.open(fontName);
        // A first byte of -1 marks the variable-width layout, in which each glyph has three metric
        // bytes and the real line height follows the marker. Otherwise each glyph has only a width
        // and both bearings are zero.
        boolean isVariableWidth = false;
        int atlasWidth = 200;
        lineHeight = resource.readByte();
        if (lineHeight == -1) {
            lineHeight = resource.readByte();
            isVariableWidth = true;
            atlasWidth = 192;
        }

        short curX = 0, curY = 0;
        for (int i = 0; i < 256; i++) {
            byte left;
            byte w;
            byte r;

            if (isVariableWidth) {
                left = resource.readByte();
                w = resource.readByte();
                r = resource.readByte();
            } else {
                left = 0;
                w = resource.readByte();
                r = 0;
            }

            // Glyphs are packed left to right in rows atlasWidth wide and lineHeight tall, and a
            // glyph that would cross the edge starts the next row. With lineHeight 10, atlasWidth
            // 200, curX 195 and w 8, 203 > 200, so the glyph goes to x 0, one row lower.
            if (curX + w > atlasWidth) {
                curY += lineHeight;
                curX = 0;
            }
            srcX[i] = curX;
            srcY[i] = curY;
            bearingLeft[i] = left;
            glyphWidth[i] = w;
            advance[i] = (byte) (left + w + r);
            curX += w;
        }

        // After the 256 metric entries come an int length and that many bytes, which
        // Image.createImage decodes into the atlas.
        int dataLen = resource.readInt();

        AppUi.collectGarbageIfLow();
        byte[] pngData = new byte[dataLen];
        resource.readBytes(pngData, 0, dataLen);
        resource.close();
        resource = null;
        AppUi.collectGarbageIfLow();
        image = Image.createImage(pngData, 0, dataLen);
        extImage = new ExtendedImage(image);

        if (invert) {
            invertPixels();
        }

        // A code page n above zero selects CharTables.tables[n-1]. Any nonzero charset always uses
        // CharTables.tables[3].
        byte[] codePageTable = null;
        if (codePageIndex > 0) {
            codePageTable = CharTables.tables[codePageIndex - 1];
        }
        byte[] charsetTable = null;
        if (charsetIndex > 0) {
            charsetTable = CharTables.tables[3];
        }

        if (codePageTable != null || charsetTable != null || swap) {
            // Results go to scratch arrays first because the lookups read entries 128..255, and
            // writing in place would overwrite some of them before they are read.
            short[] newSrcX = new short[128];
            short[] newSrcY = new short[128];
            byte[] newBearingLeft = new byte[128];
            byte[] newGlyphWidth = new byte[128];
            byte[] newAdvance = new byte[128];

            for (int i = 0; i < 128; i++) {
                int idx = i;
                int code;
                if (codePageTable != null) {
                    // The code page entry is shifted down by 128, so an entry below 128 gives a
                    // negative code, and a negative code skips the charset table.
                    code = (codePageTable[idx] & 0xFF) - 128;
                } else {
                    code = idx;
                }

                int charsetIdx;
                if (charsetTable != null && code >= 0) {
                    charsetIdx = charsetTable[code] & 0xFF;
                } else {
                    // Without a charset table, or with a negative code, code + 128 indexes the
                    // font directly; with neither table this is just i + 128.
                    charsetIdx = code + 128;
                }

                if (swap) {
                    // The swap table applies only to indices 128..255 and is indexed from 0, hence
                    // the minus 128.
                    if (charsetIdx >= 128) {
                        charsetIdx = CharTables.swapTable[charsetIdx - 128] & 0xFF;
                    }
                }

                newSrcX[i] = srcX[charsetIdx];
                newSrcY[i] = srcY[charsetIdx];
                newBearingLeft[i] = bearingLeft[charsetIdx];
                newGlyphWidth[i] = glyphWidth[charsetIdx];
                newAdvance[i] = advance[charsetIdx];
            }

            System.arraycopy(newSrcX, 0, srcX, 128, 128);
            System.arraycopy(newSrcY, 0, srcY, 128, 128);
            System.arraycopy(newBearingLeft, 0, bearingLeft, 128, 128);
            System.arraycopy(newGlyphWidth, 0, glyphWidth, 128, 128);
            System.arraycopy(newAdvance, 0, advance, 128, 128);

            if (charsetIndex > 0) {
                // With a nonzero charset, codes 97..122 reuse the glyphs of 65..90, 26 entries.
                System.arraycopy(srcX, 65, srcX, 97, 26);
                System.arraycopy(srcY, 65, srcY, 97, 26);
                System.arraycopy(bearingLeft, 65, bearingLeft, 97, 26);
                System.arraycopy(glyphWidth, 65, glyphWidth, 97, 26);
                System.arraycopy(advance, 65, advance, 97, 26);
            }
        }
    }

    /**
     * Sizes the buffer at w/8 bytes per row, one bit per pixel, and XOR with all ones flips every
     * bit of the atlas in place.
     */
    private void invertPixels() {
        int w = image.getWidth();
        int h = image.getHeight();
        int row = w / 8;
        byte[] buf = new byte[row * h];
        extImage.getPixelBytes(buf, 0, 0, w, h);
        for (int i = 0; i < row * h; i++) {
            buf[i] = (byte) (buf[i] ^ 0xFFFFFFFF);
        }
        extImage.setPixels(buf, 0, 0, w, h);
        buf = null;
    }

    /**
     * Characters above 0xFF are drawn as code 0. The pen moves by advance, as stringWidth
     * measures, and each glyph is drawn at the pen plus its left bearing.
     */
    public final void drawString(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch > 0xFF) {
                ch = 0;
            }
            // A zero-width glyph draws nothing but still advances the pen, and a glyph lying
            // wholly left of x 0 is skipped.
            if (glyphWidth[ch] != 0) {
                if (x + glyphWidth[ch] >= 0) {
                    g.setClip(x + bearingLeft[ch], y, glyphWidth[ch], lineHeight);
                    // The clip limits the atlas to this glyph's cell. The image is placed so the
                    // glyph's atlas position falls on (x + bearing, y), anchored TOP|LEFT.
                    g.drawImage(image, x + bearingLeft[ch] - srcX[ch], y - srcY[ch], Graphics.TOP | Graphics.LEFT);
                }
            }
            x += advance[ch];
        }
    }

    /**
     * With reverse set, the range is walked from its last byte backward, so offset 2 and length 3
     * visit 4, 3, 2; the pen still moves rightward.
     */
    public final void drawBytes(Graphics g, int x, int y, byte[] bytes, int offset, int length, boolean reverse) {
        int start;
        int end;
        int inc;
        if (reverse) {
            start = offset + length - 1;
            end = offset - 1;
            inc = -1;
        } else {
            start = offset;
            end = offset + length;
            inc = 1;
        }

        int startX = x;
        boolean hasDiacritics = false;
        for (int i = start; i != end; i += inc) {
            // Bytes are made unsigned before indexing, so -1 becomes 255.
            int code = bytes[i];
            if (code < 0) {
                code = 256 + code;
            }
            if (glyphWidth[code] != 0) {
                // Glyphs with a negative bearing are not blitted here; they are only flagged, and
                // the pen still advances past them.
                if (bearingLeft[code] < 0) {
                    hasDiacritics = true;
                } else if (x + glyphWidth[code] >= 0) {
                    g.setClip(x + bearingLeft[code], y, glyphWidth[code], lineHeight);
                    g.drawImage(image, x + bearingLeft[code] - srcX[code], y - srcY[code], Graphics.TOP | Graphics.LEFT);
                }
            }
            x += advance[code];
        }

        if (!hasDiacritics)
            return;
        // Glyphs with a negative left bearing are painted pixel by pixel in a second pass
        x = startX;
        // Ink is grey 0 normally and 255 for an inverted font.
        if (!inverted) {
            g.setGrayScale(0);
        } else {
            g.setGrayScale(255);
        }
        // The second pass clips to the line's height from x 0 with a width of 128.
        g.setClip(0, y, 128, lineHeight);

        for (int i = start; i != end; i += inc) {
            int code = bytes[i];
            if (code < 0) {
                code = 256 + code;
            }
            if (glyphWidth[code] != 0) {
                if (bearingLeft[code] < 0) {
                    int dx = x + bearingLeft[code];
                    int dy = y;
                    for (int sx = 0; sx < glyphWidth[code]; sx++) {
                        dy = y;
                        for (int sy = 0; sy < lineHeight; sy++) {
                            // Only set pixels are plotted, so nothing but ink lands where the
                            // glyph overlaps its neighbour. The XOR makes an inverted font plot
                            // the pixels for which getPixel returns 0.
                            if ((extImage.getPixel(srcX[code] + sx, srcY[code] + sy) != 0) ^ inverted) {
                                g.drawLine(dx, dy, dx, dy);
                            }
                            dy++;
                        }
                        dx++;
                    }
                }
            }
            x += advance[code];
        }
    }

    /**
     * Sums advances of bytes 0..length-1 as unsigned codes, matching how drawBytes moves the pen.
     */
    public final int measureBytes(byte[] bytes, int length) {
        int total = 0;
        for (int i = 0; i < length; i++) {
            int code = bytes[i];
            if (code < 0)
                code = 256 + code;
            total += advance[code];
        }
        return total;
    }

    /**
     * Uses the same rule as drawString: characters above 0xFF count as code 0.
     */
    public final int stringWidth(String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch > 0xFF)
                ch = 0;
            total += advance[ch];
        }
        return total;
    }

    public final int charWidth(byte ch) {
        int code = ch;
        if (code < 0)
            code = 256 + code;
        return advance[code];
    }

    /**
     * Case-insensitive: the name is upper-cased, then each step computes (hash + i) XOR char. The
     * result is raised by 1000s until it is at least 1000. For "AB": 65, then (65 + 1) XOR 66 = 0,
     * which becomes 1000.
     */
    static final int hashName(String name) {
        String upper = name.toUpperCase();
        int hash = 0;

        for (int i = 0; i < upper.length(); i++) {
            hash = hash + i ^ upper.charAt(i);
        }
        while (hash < 1000)
            hash += 1000;
        return hash;
    }
}
