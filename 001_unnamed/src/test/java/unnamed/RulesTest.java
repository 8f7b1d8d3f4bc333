/*
 * Exercises the reader's low-level rules on an emulated phone that is started once for the whole
 * class. Each test writes its input with Phone.put, usually building it with Books, then reads it
 * back through DataSource or RecordStoreFile. It checks whole reads, seeks and single backward or
 * forward reads against the bytes it wrote. Other tests cover free-space failures, damaged zip
 * members, font padding, inverted 565 pixels, code-page decoding and whole-word line filling. The
 * last test checks widths straight from the bundled font file.
 */
package unnamed;

import phonestore.PhoneStore;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: book formats, record-store files, code pages, page layout.
public class RulesTest {

	/**
	 * Runs once before all tests, which share the same phone store and so use distinct file names
	 * such as rule1.pdb, rule.tcr and rule.zip.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Reads a whole source from position 0 and fails the test unless readBytes returns exactly
	 * size bytes; a source of size 0 gives an empty array.
	 */
	static byte[] all(DataSource in) {
		byte[] b = new byte[in.size];
		in.seek(0);
		assertEquals(in.size, in.readBytes(b, 0, in.size));
		return b;
	}

	/**
	 * Deterministic text that mixes spaces, high bytes from 0xC0 up, a control byte and lowercase
	 * letters, so decoders meet every byte class.
	 */
	static byte[] text(int n) {
		byte[] t = new byte[n];
		// The tests run in order, so i=0 gives ' ', i=13 gives 0xC0+13 = 0xCD, i=11 gives 3 and
		// i=1 gives 'a'+(7/3)%26 = 'c'; 91 is a space because the multiple-of-7 test comes first.
		for (int i = 0; i < n; i++) t[i] = (byte) (i % 7 == 0 ? ' ' : i % 13 == 0 ? 0xC0 + i % 32 : i % 11 == 0 ? 3 : 'a' + (i * 7 / 3) % 26);
		return t;
	}

	@Test
	public void palmDoc() throws Exception {
		// literal run of two, a plain byte, space + 'B', then 5 bytes from 3 back (overlapping)
		Phone.put("hand.pdb", Books.pdb(2, 10, new byte[][] { { 2, (byte) 0xC0, (byte) 0xC1, 'A', (byte) 0xC2, (byte) 0x80, 0x1A } }));
		// The file is put under a lower-case name and opened under an upper-case one; ISO-8859-1
		// maps each output byte to one char.
		assertEquals("\u00C0\u00C1A BA BA ", new String(all(DataSource.open("HAND.PDB")), "ISO-8859-1"));
		byte[] t = text(9000);
		// Both encodings that Books.palmDoc makes, chosen by its flag, must decode back to the
		// same 9000 bytes.
		for (int format = 1; format <= 2; format++) {
			Phone.put("rule" + format + ".pdb", Books.palmDoc(t, format == 2));
			DataSource in = DataSource.open("RULE" + format + ".PDB");
			assertArrayEquals(t, all(in));
			// From 4097 a backward read returns t[4096] and leaves the position on that byte,
			// 4096.
			in.seek(4097);
			byte[] b = new byte[1];
			assertTrue(in.readBackward(b, 0));
			assertEquals(t[4096], b[0]);
			assertEquals(4096, in.position());
		}
		// A file that is not a Palm database is no error: open swaps in the bundled bad-format
		// resource, as the name it reports shows.
		Phone.put("bad.pdb", "not a palm database".getBytes());
		assertEquals("resource:res/badformat.txt", DataSource.open("BAD.PDB").name);
	}

	@Test
	public void tcrChunkIndex() throws Exception {
		byte[] t = Phone.book(8000);
		Phone.put("rule.tcr", Books.tcr(t));
		DataSource in = DataSource.open("RULE.TCR");
		// A fresh TCR file must build its index, which sync does, before its size can be trusted.
		assertTrue(in.needsIndex());
		in.sync();
		in.sync();		// a second run starts again from the first code
		// After sync, size equals the decoded text length.
		assertEquals(t.length, in.size);
		in.close();
		in = DataSource.open("RULE.TCR");		// index read back, not rebuilt
		assertFalse(in.needsIndex());
		// Checks 10-byte windows at t.length-10 and then every 9001 bytes lower while the offset
		// stays positive.
		for (int at = t.length - 10; at > 0; at -= 9001) {
			byte[] b = new byte[10];
			in.seek(at);
			in.readBytes(b, 0, 10);
			assertEquals(new String(t, at, 10), new String(b));
		}
		assertArrayEquals(t, all(in));
		in.close();
		// The index is a separate record-store file; overwriting its first four bytes with 1 makes
		// the next open see it as stale.
		RecordStoreFile idy = RecordStoreFile.openFile("RULE_TCR.IDY");
		idy.writeIntLE(1);		// the raw size no longer matches
		idy.close();
		assertTrue(DataSource.open("RULE.TCR").needsIndex());
	}

	@Test
	public void zipMembers() throws Exception {
		byte[] t = text(20000);
		Phone.put("rule.zip", Books.zip(new String[] { "dir/", "dir/s.txt", "d.txt", "p.pdb" }, new byte[][] { {}, t, t, t }, new boolean[] { false, false, true, false }));
		// The folder entry dir/ is left out; list gives the same members as full zipfile: paths,
		// in directory order.
		assertArrayEquals(new String[] { "dir/s.txt", "d.txt", "p.pdb" }, ZipArchive.listEntries("RULE.ZIP"));
		assertEquals("zipfile:RULE.ZIP,d.txt", ZipArchive.list("RULE.ZIP")[1]);
		// exists is false for ".", for a missing archive and for a .TXT name.
		assertFalse(ZipArchive.exists(".") || ZipArchive.exists("NONE.ZIP") || ZipArchive.exists("BOOK.TXT"));
		for (String member : new String[] { "dir/s.txt", "d.txt", "p.pdb" }) {		// a member, whatever its name
			DataSource in = DataSource.open("zipfile:RULE.ZIP," + member);
			assertArrayEquals(t, all(in));
			// A backward read from 15000 must return t[14999] in stored and deflated members
			// alike.
			in.seek(15000);
			byte[] b = new byte[1];
			in.readBackward(b, 0);
			assertEquals(t[14999], b[0]);
			in.close();
		}
		// A member that is not in the directory makes open throw.
		try {
			DataSource.open("zipfile:RULE.ZIP,none.txt");
			fail();
		} catch (Exception e) {
		}
	}

	@Test(timeout = 60000)
	public void damagedZipMembersFailTheirReads() throws Exception {
		// a deflated member whose block header is spoiled, and one the directory says is longer
		for (int damage = 0; damage < 2; damage++) {
			byte[] zip = Books.zip(new String[] { "d.txt" }, new byte[][] { text(20000) }, new boolean[] { true });
			// Steps back from the end to the central directory entry, found by its signature P, K,
			// 1; offset 24 in that entry is the uncompressed size.
			int cd = zip.length - 4;
			while (zip[cd] != 'P' || zip[cd + 1] != 'K' || zip[cd + 2] != 1) cd--;
			// Damage 0 spoils bytes 35..38, the first four bytes of the deflated data after the
			// 30-byte local header and the 5-byte name. Damage 1 raises the size's low byte by
			// 100: 20000 is 0x4E20, so the directory claims 20100.
			if (damage == 0) java.util.Arrays.fill(zip, 35, 39, (byte) 0xFF); else zip[cd + 24] += 100;
			Phone.put("bad" + damage + ".zip", zip);
			DataSource in = DataSource.open("zipfile:BAD" + damage + ".ZIP,d.txt");
			byte[] b = new byte[1];
			int at = 0;
			while (at < in.size && in.readForward(b, 0)) at++;
			assertTrue(at < 20000);
			in.close();
		}
	}

	@Test
	public void streamSizedThroughShortReads() throws Exception {
		// a stream that reports 1 byte available (a size to find by reading) and gives at most 100 bytes a read
		byte[] t = text(5000);
		DataSource in = new StreamDataSource("short", new StreamOpener() {
			public java.io.InputStream openStream() {
				return new java.io.ByteArrayInputStream(t) {
					public int available() { return 1; }
					public int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 100)); }
				};
			}
			// The stream holds only the array, so there is nothing to close or free.
			public void closeStream(java.io.InputStream is) { }
			public void release() { }
		}, false);
		assertArrayEquals(t, all(in));
	}

	@Test
	public void emptySinks() throws Exception {
		// Sinks created with size 0 report length 0.
		assertEquals(0, new buffer.PagedByteSink(0, "").getLength());
		assertEquals(0, new buffer.PagedIntSink(0, 500).getLength());
	}

	@Test
	public void paddedFontDrawsWhatItMeasures() throws Exception {
		// table layout B: a and b each 1 px left, 2 px wide, 1 px right, from a black atlas
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black, so every atlas pixel is dark.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		// Layout B: byte 0 is -1 and byte 1 is the height, 8. Then come three bytes per char
		// (left, width, right) at 2+3c for all 256 codes, ending at 769. Bytes 770..771 hold the
		// PNG length, low byte first, and the PNG starts at 774.
		byte[] fnt = new byte[774 + png.size()];
		fnt[0] = -1; fnt[1] = 8;
		// For 'a' (97) these are bytes 293..295.
		for (int c = 'a'; c <= 'b'; c++) { fnt[2 + 3 * c] = 1; fnt[3 + 3 * c] = 2; fnt[4 + 3 * c] = 1; }
		fnt[770] = (byte) png.size(); fnt[771] = (byte) (png.size() >> 8);
		System.arraycopy(png.toByteArray(), 0, fnt, 774, png.size());
		Phone.put("pad.fnt", fnt);
		BitmapFont font = new BitmapFont("PAD.FNT", (byte) 0, false, (byte) 0, false);
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(20, 8);
		font.drawString(img.getGraphics(), 0, 0, "ab");
		int[] row = new int[20];
		// Reads row 4, mid-height of the 8 px glyphs; the low byte is blue, and a value under 128
		// counts as dark.
		img.getRGB(row, 0, 20, 0, 4, 20, 1);
		// Worked: if each glyph takes 1+2+1 = 4 px, "ab" is 8 wide, b's ink falls on x 5 and 6,
		// and the last dark pixel is 8 - 2 = 6.
		int last = 0;
		for (int x = 0; x < 20; x++) if ((row[x] & 0xFF) < 128) last = x;
		assertEquals(font.stringWidth("ab") - 2, last);		// b's right padding after its last pixel
	}

	@Test
	public void recordStoreFiles() throws Exception {
		byte[] t = text(3000);
		RecordStoreFile f = RecordStoreFile.openFile("rule.txt");
		f.write(t, 0, 1000);
		f.write(t, 1000, 2000);		// across the 1024-byte chunks
		f.writeIntLE(0x01020304);		// an int, little-endian
		f.close();
		f = RecordStoreFile.openFile("RULE.TXT");
		// 1000 + 2000 bytes of text plus the 4-byte int.
		assertEquals(3004, f.size);
		byte[] b = all(f);
		assertArrayEquals(t, java.util.Arrays.copyOf(b, 3000));
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, java.util.Arrays.copyOfRange(b, 3000, 3004));
		// 2048 starts the third 1024-byte chunk, so the backward read crosses into the second.
		f.seek(2048);
		assertTrue(f.readBackward(b, 0));		// steps back, then reads
		assertEquals(t[2047], b[0]);
		assertEquals(2047, f.position());
		f.seek(f.size);
		f.write(t, 0, 5);		// at the end, inside the last chunk
		f.close();
		f = RecordStoreFile.openFile("RULE.TXT");
		// Appending 5 bytes at 3004 leaves the earlier text as it was.
		assertArrayEquals(t, java.util.Arrays.copyOf(all(f), 3000));
		// Lowers the room by probeFreeSpace minus 500, so writing 2000 bytes from 0 must throw.
		PhoneStore.room -= RecordStoreFile.probeFreeSpace() - 500;		// under a chunk's room left
		try {
			f.seek(0);
			f.write(t, 0, 2000);
			fail("a chunk that could not be stored was taken as written");
		} catch (Exception e) {
		} finally {
			// Restores the room so the steps below and later tests can write.
			PhoneStore.room = 2000000;
		}
		f.close();
		// Creates the book's index file so the listing and delete can be checked against it.
		RecordStoreFile.openFile(DataSource.toIndexName("rule.txt")).close();
		String[] names = new String[40];
		// listFiles fills at most 40 names and returns their count; index files must not be among
		// them.
		int n = RecordStoreFile.listFiles(names, 40);
		assertTrue(java.util.Arrays.asList(names).subList(0, n).contains("RULE.TXT"));
		assertFalse(java.util.Arrays.asList(names).subList(0, n).contains("RULE_TXT.IDX"));
		// Deleting with true also removes the index file.
		RecordStoreFile.delete("rule.txt", true);
		assertFalse(RecordStoreFile.exists("RULE.TXT") || RecordStoreFile.exists("RULE_TXT.IDX"));
	}

	@Test
	public void inversionOn565Phone() throws Exception {
		// A one-element array lets the anonymous class hand back the pixels it was given to draw.
		short[][] drawn = new short[1][];
		com.nokia.mid.ui.DirectGraphics dg = new com.nokia.mid.ui.DirectGraphics() {
			public int getNativePixelFormat() { return 565; }
			public void getPixels(short[] p, int o, int s, int x, int y, int w, int h, int f) { java.util.Arrays.fill(p, (short) 0xFFFF); }		// white
			public void drawPixels(short[] p, boolean t, int o, int s, int x, int y, int w, int h, int m, int f) { drawn[0] = p; }
			public void getPixels(byte[] p, byte[] t, int o, int s, int x, int y, int w, int h, int f) { }
			public void drawPixels(byte[] p, byte[] t, int o, int s, int x, int y, int w, int h, int m, int f) { }
		};
		// A 2x2 area read as white must be drawn back as 0 in each of its 4 pixels.
		UiHelper.invertArea(0, 0, 2, 2, javax.microedition.lcdui.Image.createImage(2, 2).getGraphics(), dg);
		assertArrayEquals(new short[4], drawn[0]);		// black
	}

	@Test
	public void codePages() throws Exception {
		TextCodec c = MIDlet1.decoder;
		// Input: an ASCII letter, three high bytes and a tab (9).
		byte[] b = { 'a', (byte) 0xC0, (byte) 0xE0, (byte) 0xE1, 9 };
		// Under code page 0 the tab comes out as a space.
		assertEquals("a\u0410\u0430\u0431 ", c.decode(0, false, (byte) 0, b, 0, 5, false));
		assertEquals("A\u0410\u0410\u0411 ", c.decode(1, false, (byte) 0, b, 0, 5, false));		// upper case
		assertEquals("a\u044E\u042E\u0410 ", c.decode(0, false, (byte) 1, b, 0, 5, false));		// read as KOI8-R
		// With reverse set, the whole decoded string is flipped, the tab's space included.
		assertEquals(" \u0431\u0430\u0410a", c.decode(0, false, (byte) 0, b, 0, 5, true));
		assertEquals("aAab ", c.decode(0, true, (byte) 0, b, 0, 5, false));		// for fonts without Cyrillic
		assertEquals("\u0410\u0411B", c.foldToUpper("\u0430\u0431b"));
		// Worked: the capital letter becomes %c0, the space becomes +, the small letter becomes
		// %e1, % doubles to %% and x stays.
		assertEquals("%c0+%e1%%x", TextCodec.urlEncode("\u0410 \u0431%x"));
	}

	@Test
	public void pageLinesFilledWithWholeWords() throws Exception {
		// no vowels, so no hyphenation point; line ends joined, paragraphs kept apart
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 60; i++) b.append(i == 30 ? "\r\n\r\n" : i % 5 == 4 ? "\r\n" : " ").append("pst").append(i);
		Phone.put("lines.txt", b.toString().substring(2).getBytes());
		Phone.home();
		Phone.open("LINES.TXT");
		FontBase font = Phone.pager().font;
		// The room for text is the screen width less 3 px when the scroll bar shows and 1 px for
		// the left margin.
		int limit = ReaderCanvas.screenWidth - (ReaderCanvas.showScrollBar ? 3 : 0) - 1;
		String line = "", next = null;
		int lineNo = 0;
		// Models the pager greedily: words join a line while it fits, and a word that does not
		// fit, or pst30 after the blank line, starts a new line. Only the first five new lines are
		// checked, each by its first word drawn at x 1 and y lineNo * (lineHeight + lineSpacing).
		for (int i = 0; i < 60 && lineNo < 5; i++) {
			String word = "pst" + i;
			if (i != 30 && font.stringWidth(line + " " + word) <= limit) {
				line = line.length() == 0 ? word : line + " " + word;
				continue;
			}
			lineNo++;
			int h = font.lineHeight + ReaderCanvas.lineSpacing, w = font.stringWidth(word) + 2;
			assertArrayEquals(word, Phone.drawn(font, word, 1, lineNo * h, w, font.lineHeight), Phone.screen(0, lineNo * h, w, font.lineHeight));
			line = word;
		}
		assertEquals(5, lineNo);
	}

	@Test
	public void menuLabelsAndClockFit() throws Exception {
		// widths from the menu and status-bar font bold8 (layout A: height, 256 widths); the
		// narrowest build is Siemens, 132 px: menu text room listWidth - 10 = 132 - 45 - 10
		byte[] fnt = java.nio.file.Files.readAllBytes(new java.io.File("../res/bold8.fnt").toPath());
		// Layout A, so the first byte is not the -1 marker of layout B.
		assertNotEquals(-1, fnt[0]);
		String[] s = new String[118];
		byte[] rm = java.nio.file.Files.readAllBytes(new java.io.File("../res/rm.dat").toPath());
		// rm.dat holds 118 strings, each a length byte followed by that many bytes.
		for (int i = 0, at = 0; i < 118; at += rm[at] + 1) s[i++] = new String(rm, at + 1, rm[at], "ISO-8859-1");
		String[] labels = { s[16], s[36], s[37], s[38], s[39], s[40], s[42], s[44], s[46] + "\u0088", s[47], s[99], s[108] };
		// Each label must fit in 77 px with either of the two suffixes.
		for (String l : labels) assertTrue(l, width(fnt, l + s[10]) <= 77 && width(fnt, l + s[9]) <= 77);
		for (String v : new String[] { s[92], s[93], s[10] }) assertTrue(v, width(fnt, s[45] + v) <= 77);
		assertTrue(width(fnt, s[17] + s[89]) <= 77 && width(fnt, s[80] + "3" + s[81] + "2000") <= 77);
		// the clock hh:mm:ss in six character widths of 5 plus 4 px
		assertTrue(width(fnt, "88" + s[11] + "88" + s[11] + "88") <= 5 * 6 + 4);
	}

	/**
	 * Width in layout A: byte 0 is the height, so char c's width sits at 1 + c and the widths just
	 * add up.
	 */
	static int width(byte[] fnt, String t) {
		int w = 0;
		for (int i = 0; i < t.length(); i++) w += fnt[1 + t.charAt(i)];
		return w;
	}
}
