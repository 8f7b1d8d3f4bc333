package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Code page tables from res/cp.bin: two 128-entry tables of little-endian 16-bit chars for bytes
 * 128..255 (lower then upper case), four 128-byte remap tables, then one swap table.
 */
public class CharTables {
    private static char[][] chars = new char[2][128];
    public static byte[][] tables = new byte[4][128];
    public static byte[] swapTable = new byte[128];
    /**
     * Chars encodeUrl copies unescaped besides letters and digits.
     */
    private static String safeChars = "*$!@._',()'-";

    /**
     * Fills the shared static tables, so each new instance rereads the same data. The file needs
     * 2*256 + 5*128 = 1152 bytes.
     */
    public CharTables() {
        try {
            // A missing resource gives null here, and the failure leaves the constructor
            // unchecked.
            InputStream in = getClass().getResourceAsStream("/res/cp.bin");
            byte[] buffer = new byte[256];
            for (int t = 0; t < 2; t++) {
                readFully(in, buffer, 256);
                for (int k = 0; k < 128; k++)
                    chars[t][k] = (char) ((buffer[2 * k] & 0xFF) + ((buffer[2 * k + 1] & 0xFF) << 8));
            }
            for (int k = 0; k < 4; k++)
                readFully(in, tables[k], 128);
            readFully(in, swapTable, 128);
            in.close();
        } catch (Throwable t) {
            throw CharTables.<RuntimeException>rethrow(t);
        }
    }

    private static void readFully(InputStream in, byte[] b, int len) throws IOException {
        // read may return fewer bytes than asked, so this loops until len; -1 before that ends it
        // with an IOException.
        for (int n = 0, r; n < len; n += r) {
            r = in.read(b, n, len - n);
            if (r < 0)
                throw new IOException("cp.bin");
        }
    }

    /**
     * Bytes 0..127 pass through, with control chars and space becoming ' ' and letters upper-cased
     * when charset is nonzero; higher bytes are first remapped through tables[codePage - 1]
     * (0 means none) and swapTable when transliterate is set, then looked up in the chosen char table.
     */
    public final String decode(int charset, boolean transliterate, byte codePage, byte[] buffer, int start, int count, boolean reverse) {
        StringBuffer output = new StringBuffer(count);
        int end = start + count;
        // charset must be 0 or 1.
        char[] target = chars[charset];
        for (int k = start; k != end; k++) {
            int c = buffer[k] & 0xFF;
            // The remap runs before transliteration, so swapTable sees the remapped byte. A result
            // below 128 skips the swap and is treated as ASCII.
            if (codePage > 0 && c >= 128)
                c = tables[codePage - 1][c - 128] & 0xFF;
            if (transliterate && c >= 128)
                c = swapTable[c - 128] & 0xFF;
            if (c <= 127) {
                if (c <= 32)
                    output.append(' ');
                else {
                    if (charset != 0 && c >= 'a' && c <= 'z')
                        c -= 32;
                    output.append((char) c);
                }
            } else
                output.append(target[c - 128]);
        }
        // The decoded chars are reversed, not the input bytes.
        if (reverse)
            output.reverse();
        return output.toString();
    }

    /**
     * Upper-cases the query; non-ASCII chars go from the lower-case table to the entry at the same
     * index in the upper-case table.
     */
    public final String prepareQuery(String s) {
        StringBuffer output = new StringBuffer(s.toUpperCase());
        for (int k = 0; k < s.length(); k++) {
            int c = output.charAt(k);
            // Only chars above 128 are looked up. There is no break, so a char listed twice maps
            // through its last index.
            if (c > 128) {
                for (int p = 0; p < 128; p++) {
                    if (c == chars[0][p])
                        output.setCharAt(k, chars[1][p]);
                }
            }
        }
        return output.toString();
    }

    /**
     * Letters, digits and safe chars stay, a space becomes '+', '%' becomes "%%", others %hh; a
     * non-ASCII char is written as its code-page byte, or as a space when it is not in the table.
     */
    public static final String encodeUrl(String input) {
        StringBuffer output = new StringBuffer(input.length());
        for (int k = 0; k < input.length(); k++) {
            char c = input.charAt(k);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || safeChars.indexOf(c) > -1)
                output.append(c);
            else if (c == ' ')
                output.append('+');
            else if (c == '%')
                output.append("%%");
            else {
                output.append('%');
                int b = c;
                if (b >= 128) {
                    boolean found = false;
                    for (int p = 0; p < 128; p++) {
                        if (chars[0][p] == b) {
                            found = true;
                            // The byte is 128 plus the table index: index 5 gives 133, written
                            // "%85".
                            b = 128 + p;
                            break;
                        }
                    }
                    if (!found)
                        b = ' ';
                }
                // Pads to two hex digits: 9 gives "%09" and '#' gives "%23".
                if (b < 16)
                    output.append('0');
                output.append(Integer.toHexString(b));
            }
        }
        return output.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
