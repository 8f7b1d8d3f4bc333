package unnamed;

import java.io.ByteArrayOutputStream;

// Books in the formats the reader opens, made from plain text.
final class Books {
	// Palm DOC: header record, then text records of 4096 bytes, plain (1) or compressed (2)
	static byte[] pdb(byte[] text, boolean compressed) {
		// Ceiling division: 10000 bytes give 3 records (4096, 4096, 1808). Empty text gives none,
		// only the header record.
		int n = (text.length + 4095) / 4096;
		// Record 0 is the 16-byte header record, and text records follow from index 1.
		byte[][] rec = new byte[n + 1][];
		rec[0] = new byte[16];
		put(rec[0], 0, compressed ? 2 : 1, 2);
		// Numbers are written big-endian by put: compression in bytes 0..1, text length in 4..7,
		// record count in 8..9, record size in 10..11.
		put(rec[0], 4, text.length, 4);
		put(rec[0], 8, n, 2);
		put(rec[0], 10, 4096, 2);
		for (int i = 0; i < n; i++) {
			int len = Math.min(4096, text.length - i * 4096);
			byte[] b = new byte[len];
			System.arraycopy(text, i * 4096, b, 0, len);
			rec[i + 1] = compressed ? pack(b) : b;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 78 bytes of database header, one 8-byte list entry per record, then 2 more bytes before
		// record 0.
		byte[] h = new byte[78 + 8 * rec.length + 2];
		System.arraycopy("TEXtREAd".getBytes(), 0, h, 60, 8);
		put(h, 76, rec.length, 2);
		int off = h.length;
		for (int i = 0; i < rec.length; i++) {
			// Each entry holds the absolute file offset of its record. Offsets start right after
			// the header and list.
			put(h, 78 + 8 * i, off, 4);
			off += rec[i].length;
		}
		out.write(h, 0, h.length);
		for (int i = 0; i < rec.length; i++) out.write(rec[i], 0, rec[i].length);
		return out.toByteArray();
	}

	// Palm DOC compression: back references (3..10 bytes, up to 2047 back), space + letter, bytes
	static byte[] pack(byte[] d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < d.length;) {
			int best = 0, dist = 0;
			// The window reaches at most 2047 bytes back so the distance fits the 11 bits the code
			// word gives it.
			for (int j = Math.max(0, i - 2047); j < i; j++) {
				int l = 0;
				while (l < 10 && i + l < d.length && d[j + l] == d[i + l]) l++;
				if (l > best) { best = l; dist = i - j; }
			}
			if (best >= 3) {
				// High bit marks a back reference, bits 3..13 the distance, low 3 bits the length
				// minus 3. Distance 100 with length 5 gives 0x8322.
				int v = 0x8000 | dist << 3 | best - 3;
				out.write(v >> 8);
				out.write(v);
				i += best;
			} else if (d[i] == ' ' && i + 1 < d.length && d[i + 1] >= 0x40 && d[i + 1] < 0x80) {
				// Space plus a byte 0x40..0x7F becomes one byte 0xC0..0xFF.
				out.write(d[i + 1] ^ 0x80);
				i += 2;
			} else if (d[i] >= 9 && d[i] < 0x80 || d[i] == 0) {
				out.write(d[i++]);
			} else {
				out.write(1);
				out.write(d[i++]);
			}
		}
		return out.toByteArray();
	}

	// TCR: "!!8-Bit!!", 256 dictionary entries (a length byte and the bytes), then one code a piece:
	// codes 0..127 stand for themselves, 128 for "the ", 129 for "line "
	static byte[] tcr(byte[] text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("!!8-Bit!!".getBytes(), 0, 9);
		for (int i = 0; i < 256; i++) {
			// Entries 130..255 are empty and get a length byte of 0.
			byte[] e = i < 128 ? new byte[] { (byte) i } : i == 128 ? "the ".getBytes() : i == 129 ? "line ".getBytes() : new byte[0];
			out.write(e.length);
			out.write(e, 0, e.length);
		}
		String s = new String(text);
		for (int i = 0; i < s.length();) {
			if (s.startsWith("the ", i)) { out.write(128); i += 4; }
			else if (s.startsWith("line ", i)) { out.write(129); i += 5; }
			else out.write(s.charAt(i++));
		}
		return out.toByteArray();
	}

	static void put(byte[] b, int at, int v, int n) {
		// Big-endian: the top of the n bytes goes first.
		for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> 8 * (n - 1 - i));
	}
}
