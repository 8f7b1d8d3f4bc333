package unnamed;

import java.io.ByteArrayOutputStream;

// A TCR file of text: the "!!8-Bit!!" header, 256 dictionary entries (codes 0..127 stand for
// themselves, higher codes for the text's most common digit pairs and "tcr"), then one code a token.
final class TcrTestData {
	static byte[] encode(byte[] text) {
		String[] entries = new String[256];
		for (int i = 0; i < 128; i++) entries[i] = String.valueOf((char) i);
		// Codes 128..227 hold the two-digit strings "00".."99": i-128+100 runs 100..199 and
		// substring(1) drops the leading 1, so code 135 is "07".
		for (int i = 128; i < 228; i++) entries[i] = String.valueOf(i - 128 + 100).substring(1);
		entries[228] = "tcr";
		entries[229] = "\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("!!8-Bit!!".getBytes(), 0, 9);
		for (int i = 0; i < 256; i++) {
			out.write(entries[i] == null ? 0 : entries[i].length());
			if (entries[i] != null) out.write(entries[i].getBytes(), 0, entries[i].length());
		}
		String s = new String(text);
		for (int p = 0; p < s.length();) {
			// Each character starts as its own code, so text is expected to be chars below 128; a
			// longer matching higher entry replaces it.
			int best = s.charAt(p);
			for (int c = 128; c < 256; c++)
				if (entries[c] != null && entries[c].length() > entries[best].length() && s.startsWith(entries[c], p)) best = c;
			out.write(best);
			p += entries[best].length();
		}
		return out.toByteArray();
	}

	// a long TCR book: 8 MB of codes, each code standing for 50 bytes of text (400 MB of text)
	static void writeLong(java.io.File f) throws Exception {
		f.getParentFile().mkdirs();
		java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(f));
		out.write("!!8-Bit!!".getBytes());
		for (int c = 0; c < 256; c++) {
			out.write(50);
			// Each entry is "code"+c padded to 49 chars plus a newline, exactly the 50 bytes its
			// length byte declares.
			out.write(String.format("%-49s\n", "code" + c).getBytes());
		}
		// One MiB of codes cycling 0..255, written 8 times.
		byte[] codes = new byte[1 << 20];
		for (int i = 0; i < codes.length; i++) codes[i] = (byte) i;
		for (int i = 0; i < 8; i++) out.write(codes);
		out.close();
	}
}
