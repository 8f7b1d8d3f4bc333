/*
 * Checks the storage and text layers on the emulated phone without going through the screen.
 * PalmDoc and TCR books are written with the Books helpers, opened with ByteSource.create, and
 * read forward and backward across internal boundaries. It also checks companion-file naming,
 * in-place writes through FileBuffer, and code-page decoding and encoding in CharTables.
 * Phone.start must run once first, and the TCR test leaves rule.tcr behind for
 * companionFilesAndWrites to delete.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: book formats, files and code pages.
public class RulesTest {
	/**
	 * Long enough that the reads at 9000..9300 and the backward read from 5000 stay inside the
	 * book.
	 */
	static final byte[] TEXT = Phone.book("rule", 2500);

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Seeks, then asserts that all n bytes arrive in one readBytes call; the bytes become a String
	 * in the platform charset.
	 */
	static String read(ByteSource s, int at, int n) {
		byte[] b = new byte[n];
		s.seek(at);
		assertEquals(n, s.readBytes(b, 0, n));
		return new String(b);
	}

	/**
	 * Walks backward from at with readPrevious, one byte at a time, inserting each at the front,
	 * so back(s, 4200, 200) gives bytes 4000..4199 in forward order; it stops early if
	 * readPrevious returns false.
	 */
	static String back(ByteSource s, int at, int n) {
		byte[] b = new byte[1];
		StringBuffer sb = new StringBuffer();
		s.seek(at);
		while (n-- > 0 && s.readPrevious(b, 0)) sb.insert(0, (char) b[0]);
		return sb.toString();
	}

	@Test
	public void palmDocRecordsReadPlainAndCompressed() throws Exception {
		// Pass 0 writes uncompressed records and pass 1 compressed ones, and both must give the
		// same text and length.
		for (int packed = 0; packed < 2; packed++) {
			Phone.put("rule.pdb", Books.pdb(TEXT, packed == 1));
			ByteSource s = ByteSource.create("rule.pdb");
			assertTrue(s instanceof PalmDatabaseFile);
			assertEquals(TEXT.length, s.length);
			assertEquals(new String(TEXT), read(s, 0, TEXT.length));
			// across the record boundary at 4096, forward and backward
			assertEquals(new String(TEXT, 4000, 200), read(s, 4000, 200));
			assertEquals(new String(TEXT, 4000, 200), back(s, 4200, 200));
			s.close();
		}
		Phone.put("bad.prc", "not a palm database, not at all, no".getBytes());
		ByteSource s = ByteSource.create("bad.prc");
		// A .prc whose header is not a Palm database still opens, with the length of the bundled
		// badformat.txt.
		assertEquals(new java.io.File("../res/badformat.txt").length(), s.length);
	}

	@Test
	public void tcrIndexIsBuiltFromTheDataStartAndReused() throws Exception {
		Phone.put("rule.tcr", Books.tcr(TEXT));
		Phone.file("rule_tcr.idy").delete();
		ByteSource s = ByteSource.create("rule.tcr");
		assertTrue(s.needsIndex());
		// The source reports it needs an index, and flush writes rule_tcr.idy.
		s.flush();
		assertEquals(TEXT.length, s.length);
		assertEquals(new String(TEXT, 9000, 300), read(s, 9000, 300));
		assertEquals(new String(TEXT, 3000, 2000), back(s, 5000, 2000));
		// built again after reads left the file elsewhere (as after a search): the same index
		byte[] index = java.nio.file.Files.readAllBytes(Phone.file("rule_tcr.idy").toPath());
		s.flush();
		assertArrayEquals(index, java.nio.file.Files.readAllBytes(Phone.file("rule_tcr.idy").toPath()));
		assertEquals(TEXT.length, s.length);
		s.close();
		// On reopening, the saved index is found, so needsIndex is false.
		s = ByteSource.create("rule.tcr");
		assertFalse(s.needsIndex());
		assertEquals(new String(TEXT, TEXT.length - 100, 100), read(s, TEXT.length - 100, 100));
		s.close();
	}

	@Test
	public void companionFilesAndWrites() throws Exception {
		// The last dot becomes an underscore and .idx is appended; a resource: path keeps only its
		// file name, and a name without a dot after its last backslash just gets .idx.
		assertEquals("a:\\b\\c_txt.idx", ByteSource.indexPath("a:\\b\\c.txt"));
		assertEquals("rmhelp_txt.idx", ByteSource.indexPath("resource:res/rmhelp.txt"));
		assertEquals("x.y\\z.idx", ByteSource.indexPath("x.y\\z"));
		assertEquals("b_tcr.idy", CompressedSource.indexName("b.tcr"));
		assertEquals("a:\\b\\", FileBuffer.parentDir("a:\\b\\c.txt"));
		assertEquals(".", FileBuffer.parentDir("c.txt"));
		Phone.file("w.dat").delete();
		ByteSource f = FileBuffer.open("w.dat");
		// writeInt is little-endian: bytes 04 03 02 01, so overwriting byte 1 with 9 later reads
		// back as 0x01020904.
		f.writeInt(0x01020304);
		f.writeString("line");
		f.seek(1);
		f.writeByte((byte) 9);
		// The write at position 1 replaced a byte in place, so the length stays 10.
		assertEquals(10, f.length);
		f.seek(0);
		assertEquals(0x01020904, f.readInt());
		assertEquals("line", f.readTextLine());
		assertEquals(9, f.position());
		f.close();
		FileBuffer.deleteWithCompanions("rule.tcr", true);
		assertFalse(Phone.file("rule.tcr").exists() || Phone.file("rule_tcr.idy").exists());
	}

	@Test
	public void codePagesDecodeFoldAndEncode() throws Exception {
		byte[] b = { 'a', 9, (byte) 0xC0, (byte) 0xE0 };
		// table 0 is windows-1251; mode 1 gives upper case, control bytes become spaces
		assertEquals("a \u0410\u0430", MIDlet1.charTables.decode(0, false, (byte) 0, b, 0, 4, false));
		assertEquals("A \u0410\u0410", MIDlet1.charTables.decode(1, false, (byte) 0, b, 0, 4, false));
		// The last argument true returns the decoded characters in reverse order.
		assertEquals("\u0430\u0410 a", MIDlet1.charTables.decode(0, false, (byte) 0, b, 0, 4, true));
		// code page 1 (KOI8-R) maps its byte of a letter to the windows-1251 one
		assertEquals("\u0430", MIDlet1.charTables.decode(0, false, (byte) 1, new byte[] { (byte) 0xC1 }, 0, 1, false));
		assertEquals("\u0416X", MIDlet1.charTables.normalize("\u0436x"));
		// A space becomes '+', '%' becomes "%%", and U+0410 becomes its windows-1251 byte as
		// "%c0".
		assertEquals("a+b%%%c0", CharTables.encode("a b%\u0410"));
	}
}
