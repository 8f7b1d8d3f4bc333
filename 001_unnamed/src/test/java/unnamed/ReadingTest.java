package unnamed;

import phonestore.PhoneStore;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Reading jobs on books in the record store, run as a user runs them.
public class ReadingTest {
	static final byte[] TEXT = Phone.book(1500);

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Before
	public void home() throws Exception {
		Phone.home();
	}

	// opens the book, pages forward twice and back once: every page starts where the last ended
	// and shows the text found there
	private static void pages(String name) throws Exception {
		Phone.open(name);
		Phone.showsWordAt(TEXT, 0);
		int end = ReaderCanvas.pageEnd;
		Phone.read(Phone.DOWN);
		assertEquals(end, ReaderCanvas.pageOffset);
		Phone.showsWordAt(TEXT, end);
		int end2 = ReaderCanvas.pageEnd;
		Phone.read(Phone.DOWN);
		Phone.showsWordAt(TEXT, end2);
		Phone.read(Phone.UP);
		assertEquals(end2, ReaderCanvas.pageEnd);
		// Paging back ends where the later page began; its start lies strictly between.
		assertTrue(ReaderCanvas.pageOffset > 0 && ReaderCanvas.pageOffset < end2);
	}

	@Test
	public void fullPhoneOpensBookWithoutItsIndex() throws Exception {
		Phone.put("full.txt", TEXT);
		Phone.put("next.txt", TEXT);
		// Leaves about 1000 bytes free, too little for an index file.
		PhoneStore.room -= RecordStoreFile.probeFreeSpace() - 1000;		// no room for an index file
		try {
			pages("FULL.TXT");
		} finally {
			PhoneStore.room = 2000000;
		}
		// With space back, the next book opens as usual.
		Phone.open("NEXT.TXT");
	}

	@Test
	public void plainText() throws Exception {
		Phone.put("book.txt", TEXT);
		pages("BOOK.TXT");
	}

	@Test
	public void palmDocPlainAndCompressed() throws Exception {
		Phone.put("plain.pdb", Books.palmDoc(TEXT, false));
		pages("PLAIN.PDB");
		Phone.put("packed.prc", Books.palmDoc(TEXT, true));
		pages("PACKED.PRC");
	}

	@Test
	public void tcrIndexBuiltThenReused() throws Exception {
		Phone.put("book.tcr", Books.tcr(TEXT));
		pages("BOOK.TCR");
		assertTrue(RecordStoreFile.exists("BOOK_TCR.IDY"));
		Phone.open("BOOK.TCR");
		// The second open reuses the index; size is the text's length, not the file's.
		assertFalse(ReaderCanvas.currentBook.needsIndex());
		assertEquals(TEXT.length, ReaderCanvas.currentBook.size);
	}

	// hyphenation on: a page laid out backward starts where its top line does
	@Test
	public void pagingBackOverHyphenatedBreaks() throws Exception {
		StringBuffer b = new StringBuffer();
		for (int i = 100; i < 200; i++) b.append("Plain line " + i + ": the quick brown fox jumps. ");
		byte[] text = b.toString().getBytes();
		Phone.put("hyphen.txt", text);
		Phone.open("HYPHEN.TXT");
		// Six pages forward, then each page back is checked against its top line.
		for (int i = 0; i < 6; i++) Phone.read(Phone.DOWN);
		for (int i = 0; i < 6; i++) {
			Phone.read(Phone.UP);
			Phone.showsWordAt(text, ReaderCanvas.pageOffset);
		}
	}

	@Test
	public void zipMembersStoredAndDeflated() throws Exception {
		Phone.put("books.zip", Books.zip(new String[] { "a/stored.txt", "deflated.txt" }, new byte[][] { TEXT, TEXT }, new boolean[] { false, true }));
		Phone.pick("BOOKS.ZIP");
		// 3 rows: "\.." and the two members.
		Phone.until(() -> "BOOKS.ZIP".equals(UiHelper.rootPath) && UiHelper.fileCount == 3);
		assertEquals("\\..", UiHelper.fileNames[0]);
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		pages("a/stored.txt");
		assertEquals("zipfile:BOOKS.ZIP,a/stored.txt", ReaderCanvas.currentPath);
		pages("deflated.txt");
		// leaving the archive lists the record store again, the archive chosen
		Phone.menu(1, 4);
		Phone.until(() -> ".".equals(UiHelper.rootPath));
		// The cursor lands on the archive just left.
		assertEquals("BOOKS.ZIP", UiHelper.fileNames[ReaderCanvas.scrollOffset + ReaderCanvas.cursorIndex - 4]);
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}
}
