/*
 * Drives the file list through Phone to delete a book, a zip archive and then every file, and
 * checks with RecordStoreFile that the index files tied to each deleted book or archive member go
 * with it. Each test starts from reading mode and ends there, because the MIDlet runs once per
 * JVM.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// File list jobs on the record store.
public class BrowserTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Before
	public void home() throws Exception {
		Phone.home();
	}

	@Test
	public void deleteBookWithItsIndexes() throws Exception {
		Phone.put("gone.tcr", Books.tcr(Phone.book(300)));
		Phone.open("GONE.TCR");
		// Opening the book is what builds its two index files, named after the book with the dot
		// turned into an underscore.
		assertTrue(RecordStoreFile.exists("GONE_TCR.IDX") && RecordStoreFile.exists("GONE_TCR.IDY"));
		// Phone.row counts file rows from 4, so the cursor walks down until scroll offset plus
		// cursor index reaches the book's row.
		Phone.menu(1, -1);
		while (ReaderCanvas.scrollOffset + ReaderCanvas.cursorIndex != Phone.row("GONE.TCR")) Phone.key(Phone.DOWN);
		// Key 1 on the chosen row brings up the form that the next line confirms.
		Phone.key('1');
		Phone.form(null, true);
		Phone.until(() -> Phone.state() == 3 && !RecordStoreFile.exists("GONE.TCR"));
		assertFalse(RecordStoreFile.exists("GONE_TCR.IDX") || RecordStoreFile.exists("GONE_TCR.IDY"));
		assertEquals(-1, Phone.row("GONE.TCR"));
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		// The book being read was deleted, so the reader ends on the bundled nofile resource.
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.currentPath.equals("resource:res/nofile.txt"));
	}

	@Test
	public void deleteArchiveWithItsMembersIndexes() throws Exception {
		Phone.put("del.zip", Books.zip(new String[] { "a.txt", "b.txt" }, new byte[][] { Phone.book(50), Phone.book(60) }, new boolean[] { false, true }));
		Phone.pick("DEL.ZIP");
		Phone.until(() -> "DEL.ZIP".equals(UiHelper.rootPath));
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		// Opening both members, one stored and one deflated, gives each an index of its own.
		Phone.open("a.txt");
		Phone.open("b.txt");
		Phone.menu(1, 4);		// leave the archive
		Phone.until(() -> ".".equals(UiHelper.rootPath));
		while (ReaderCanvas.scrollOffset + ReaderCanvas.cursorIndex != Phone.row("DEL.ZIP")) Phone.key(Phone.DOWN);
		Phone.key('1');
		Phone.form(null, true);
		Phone.until(() -> Phone.state() == 3 && !RecordStoreFile.exists("DEL.ZIP"));
		assertFalse(RecordStoreFile.exists(DataSource.toIndexName("zipfile:DEL.ZIP,a.txt")) || RecordStoreFile.exists(DataSource.toIndexName("zipfile:DEL.ZIP,b.txt")));
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}

	@Test
	public void wipeAll() throws Exception {
		Phone.put("one.txt", Phone.book(10));
		Phone.put("two.txt", Phone.book(10));
		Phone.menu(1, 0);
		Phone.form(null, true);
		Phone.until(() -> Phone.state() == 3 && UiHelper.fileCount == 0 && !RecordStoreFile.exists("ONE.TXT"));
		assertFalse(RecordStoreFile.exists("TWO.TXT"));
		// Wiping keeps the options record.
		assertTrue(RecordStoreFile.exists("OPTIONS.DAT"));
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}
}
