package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// the rules the jobs rest on: companion file names, the phone file format, code pages, the worker signal
public class RulesTest {

	@Test
	public void companionNames() {
		// '.' becomes '_' and ".idx" is added. A resource keeps only its file name. A zip member
		// is joined to its archive with "_IN_", with '/' turned into '_'.
		assertEquals("a:\\B\\TALE_TXT.idx", ByteSource.statePath("a:\\B\\TALE.TXT"));
		assertEquals("rmhelp_txt.idx", ByteSource.statePath("resource:res/rmhelp.txt"));
		assertEquals("a:\\B\\BOX_ZIP_IN_CH1_TXT.idx", ByteSource.statePath("zipfile:a:\\B\\BOX.ZIP,IN/CH1.TXT"));
		assertEquals("a:\\B\\T_TCR.idy", CompressedSource.getIndexPath("a:\\B\\T.TCR"));
		assertEquals("a:\\B\\", FileBuffer.parentDirectory("a:\\B\\T.TCR"));
		assertEquals("a:\\B\\BOX.ZIP", DirectoryLister.archiveRoot("zipfile:a:\\B\\BOX.ZIP,CH1.TXT"));
	}

	// little-endian ints, CR LF lines, writes in place; a missing file is made on open
	@Test
	public void fileWritesAndReads() throws Exception {
		File root = new File("target/rules-fs");
		new File(root, "a").mkdirs();
		// Bare names such as "r.dat" are opened on drive a under this root.
		System.setProperty("com.siemens.mp.io.File.root", root.getPath());
		// Deleted so the open has to create the file.
		new File(root, "a/r.dat").delete();
		ByteSource f = FileBuffer.openFile("r.dat");
		f.writeInt(0x01020304);
		f.writeBoolean(true);
		f.writeLine("one");
		f.writeLine("two");
		f.seek(4);
		// Overwrites the boolean written at byte 4 in place, so it reads back false.
		f.writeByte((byte) 0);
		f.close();
		// 0x01020304 is stored little-endian as 4 3 2 1, and each line ends with 13 10.
		assertArrayEquals(new byte[] { 4, 3, 2, 1, 0, 'o', 'n', 'e', 13, 10, 't', 'w', 'o', 13, 10 }, Files.readAllBytes(new File(root, "a/r.dat").toPath()));
		f = FileBuffer.openFile("r.dat");
		assertEquals(0x01020304, f.readInt());
		assertFalse(f.readBoolean());
		assertEquals("one", f.readLine());
		assertEquals("two", f.readLine());
		// the last LF is read as an empty line
		assertFalse(f.eof());
		assertEquals("", f.readLine());
		assertTrue(f.eof());
		f.close();
	}

	// code page bytes through cp.bin's tables; the search query and the web search URL
	@Test
	public void codePages() {
		CharTables cp = new CharTables();
		byte[] text = { 'a', 'b', 9, (byte) 0xC0, (byte) 0xE0 };
		assertEquals("ab \u0410\u0430", cp.decode(0, false, (byte) 0, text, 0, 5, false));
		// With the last flag true the characters come out in reverse order, so "ab" ends up last
		// as "BA". The tab becomes a space in both calls.
		assertEquals("\u0410\u0410 BA", cp.decode(1, false, (byte) 0, text, 0, 5, true));
		// KOI8-R 0xE1 is the Cyrillic capital A, 0xC1 the small one
		assertEquals("\u0410\u0430", cp.decode(0, false, (byte) 1, new byte[] { (byte) 0xE1, (byte) 0xC1 }, 0, 2, false));
		assertEquals("AB\u0410", cp.prepareQuery("ab\u0430"));
		// A space becomes '+', '&' becomes %26, and the Cyrillic A becomes %c0, its code page byte
		// in lower-case hex.
		assertEquals("a+b%%%26%c0", CharTables.encodeUrl("a b%&\u0410"));
	}

	// a pulse sent before the wait is kept
	@Test
	public void signalKeepsEarlyPulse() {
		Signal t = new Signal();
		t.pulse();
		long start = System.currentTimeMillis();
		// The pulse came first, so pause returns well under 1 s instead of waiting the 5 s.
		t.pause(5000);
		assertTrue(System.currentTimeMillis() - start < 1000);
	}
}
