package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Writes test books in the formats the reader reads: Palm DOC (.pdb), TCR, zip.
final class Books {

	// Palm DOC: 78-byte header, record list, record 0 (format, text size, block size), then one
	// record per 4096 text bytes, compressed (format 2) or not (format 1). Big-endian.
	static byte[] palmDoc(byte[] text, boolean compress) throws Exception {
		// Ceiling division: 4097 text bytes give 2 records.
		byte[][] records = new byte[(text.length + 4095) / 4096][];
		for (int i = 0; i < records.length; i++) {
			// The last record holds the rest, e.g. 904 bytes of a 5000-byte text.
			int len = Math.min(4096, text.length - i * 4096);
			records[i] = compress ? palmCompress(text, i * 4096, len) : java.util.Arrays.copyOfRange(text, i * 4096, i * 4096 + len);
		}
		return pdb(compress ? 2 : 1, text.length, records);
	}

	static byte[] pdb(int format, int size, byte[][] texts) throws Exception {
		byte[][] records = new byte[texts.length + 1][];
		ByteArrayOutputStream r0 = new ByteArrayOutputStream();
		// Record 0 is 16 bytes: format, 0, text size, text record count, block size 4096, 0.
		short16(r0, format); short16(r0, 0); int32(r0, size); short16(r0, texts.length); short16(r0, 4096); int32(r0, 0);
		records[0] = r0.toByteArray();
		System.arraycopy(texts, 0, records, 1, texts.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Name, attributes, version, dates and other fields, 60 bytes in all, left zero; the type
		// and creator follow.
		out.write(new byte[60]);
		out.write("TEXtREAd".getBytes());
		int32(out, 0); int32(out, 0); short16(out, records.length);
		// Data starts after the 78-byte header, 8 bytes per record entry and 2 padding bytes; 3
		// records start at 78 + 24 + 2 = 104.
		int offset = 78 + records.length * 8 + 2;
		// Each entry is the record's offset, then its index as attributes and unique id.
		for (int i = 0; i < records.length; i++) { int32(out, offset); int32(out, i); offset += records[i].length; }
		short16(out, 0);
		for (int i = 0; i < records.length; i++) out.write(records[i]);
		return out.toByteArray();
	}

	// Palm DOC compression: back references (3..10 bytes, up to 2047 back), space + letter in one
	// byte, bytes 0 and 9..127 as themselves, other bytes in runs of 1..8 after a count byte
	static byte[] palmCompress(byte[] in, int from, int len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int end = from + len;
		for (int i = from; i < end;) {
			int best = 0, dist = 0;
			// Distances never reach before this record's start, so references stay within one
			// record.
			for (int d = 1; d <= Math.min(2047, i - from); d++) {
				int l = 0;
				while (l < 10 && i + l < end && in[i + l] == in[i + l - d]) l++;
				if (l > best) { best = l; dist = d; }
			}
			int c = in[i] & 0xFF;
			if (best >= 3) {
				// Two bytes: 10, then the upper 6 bits of the 11-bit distance; the low 5 bits,
				// then length minus 3 in 3 bits. Distance 100, length 5 gives 0x83 0x22.
				out.write(0x80 | dist >> 5); out.write((dist << 3 | (best - 3)) & 0xFF); i += best;
			} else if (c == ' ' && i + 1 < end && in[i + 1] >= 0x40 && in[i + 1] < 0x80) {
				// Space followed by 0x40..0x7F becomes one byte, 0xC0..0xFF.
				out.write(in[i + 1] | 0x80); i += 2;
			} else if (c == 0 || c >= 9 && c < 128) {
				out.write(c); i++;
			} else {
				int n = 1;
				while (n < 8 && i + n < end && ((in[i + n] & 0xFF) >= 128 || in[i + n] > 0 && in[i + n] < 9)) n++;
				out.write(n); out.write(in, i, n); i += n;
			}
		}
		return out.toByteArray();
	}

	// TCR: "!!8-Bit!!", 256 dictionary entries (length byte, bytes), then one code per entry used.
	// Codes 0..127 stand for that byte, 128.. for "word", "\r\n" and the two-digit numbers.
	static byte[] tcr(byte[] text) throws Exception {
		String[] dict = new String[256];
		for (int i = 0; i < 128; i++) dict[i] = String.valueOf((char) i);
		dict[128] = "word";
		dict[129] = "\r\n";
		for (int i = 0; i < 100; i++) dict[130 + i] = (i < 10 ? "0" : "") + i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("!!8-Bit!!".getBytes());
		for (int i = 0; i < 256; i++) {
			// Unused codes get length 0.
			out.write(dict[i] == null ? 0 : dict[i].length());
			if (dict[i] != null) out.write(dict[i].getBytes());
		}
		String s = new String(text);
		for (int i = 0; i < s.length();) {
			int code = s.charAt(i);
			// The longest dictionary entry starting here wins; ties keep the single byte. Text
			// must be ASCII, since dict[code] is empty above 127.
			for (int k = 128; k < 256; k++) if (dict[k] != null && s.startsWith(dict[k], i) && dict[k].length() > dict[code].length()) code = k;
			out.write(code);
			i += dict[code].length();
		}
		return out.toByteArray();
	}

	// a zip archive with the given members, each stored or deflated
	static byte[] zip(String[] names, byte[][] data, boolean[] deflate) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (int i = 0; i < names.length; i++) {
			ZipEntry e = new ZipEntry(names[i]);
			if (!deflate[i]) {
				CRC32 crc = new CRC32();
				crc.update(data[i]);
				// ZipOutputStream needs size, compressed size and CRC of a STORED entry before
				// putNextEntry.
				e.setMethod(ZipEntry.STORED); e.setSize(data[i].length); e.setCompressedSize(data[i].length); e.setCrc(crc.getValue());
			}
			zip.putNextEntry(e);
			zip.write(data[i]);
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	private static void short16(ByteArrayOutputStream out, int v) {
		out.write(v >> 8); out.write(v);
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		short16(out, v >> 16); short16(out, v);
	}
}
