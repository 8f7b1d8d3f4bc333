/*
 * Tests navigation in a 3000-word TCR book built by TcrTestData, with Phone acting as the user:
 * search with '4' and find-next, go-to-page with '6', bookmarks and the furthest position, and the
 * info screen. Phone.start runs the MIDlet once per JVM, so these tests share the open book and
 * the ReaderCanvas statics, and they read those statics only after waiting through Phone.until or
 * Phone.reading. Expected offsets come from indexOf on the same source text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

// search and find next, go to page, bookmarks and last position, info screen
public class NavigationTest {

	/**
	 * Writes NAV.TCR only when it is absent, so later tests reuse it along with the NAV_TCR.idy
	 * index the reader keeps beside it.
	 */
	static void book() throws Exception {
		Phone.start();
		if (!Phone.file("a:\\NAV\\NAV.TCR").exists()) Phone.put("a:\\NAV\\NAV.TCR", TcrTestData.encode(Phone.book("tcr", 3000)));
		Phone.open("a:\\NAV\\NAV.TCR");
	}

	// in a TCR book, where the search rereads the text and its index must stay right
	@Test
	public void searchAndFindNext() throws Exception {
		book();
		// Snapshot of the index; the last assertion requires that searching leave it unchanged
		// byte for byte.
		byte[] index = Files.readAllBytes(Phone.file("a:\\NAV\\NAV_TCR.idy").toPath());
		String text = new String(Phone.book("tcr", 3000));
		Phone.key('4');
		Phone.form("TCR20", null, true);
		// The query is typed in capitals, yet the page is expected at the lowercase word tcr20.
		Phone.until(() -> ReaderCanvas.bytePos == text.indexOf("tcr20"));
		Phone.reading();
		assertTrue(Phone.page().startsWith("tcr20 tcr21"));
		Phone.key('4');
		// Find-next skips tcr21 to tcr199, none of which contain tcr20, and stops at tcr200; 200
		// is a multiple of 8, so a CR LF follows it.
		Phone.until(() -> ReaderCanvas.bytePos == text.indexOf("tcr200"));
		Phone.reading();
		assertTrue(Phone.page().startsWith("tcr200\r\ntcr201"));
		Phone.key(Phone.DOWN);
		Phone.reading();
		assertEquals(text.substring(ReaderCanvas.bytePos, ReaderCanvas.pageOffset), Phone.page());
		assertEquals(text.length(), ReaderCanvas.document.length);
		assertArrayEquals(index, Files.readAllBytes(Phone.file("a:\\NAV\\NAV_TCR.idy").toPath()));
	}

	// a search that ends where the book's text window lies: the pages found and after it show text
	@Test
	public void searchFarThenPageOn() throws Exception {
		Phone.start();
		Phone.put("a:\\NAV\\FAR.TCR", TcrTestData.encode(Phone.book("tcr", 3000)));
		Phone.open("a:\\NAV\\FAR.TCR");
		String text = new String(Phone.book("tcr", 3000));
		Phone.key('4');
		Phone.form("TCR1500", null, true);
		Phone.until(() -> ReaderCanvas.bytePos == text.indexOf("tcr1500 "));
		for (int i = 0; i < 3; i++) {
			Phone.reading();
			assertEquals(text.substring(ReaderCanvas.bytePos, ReaderCanvas.pageOffset), Phone.page());
			Phone.key(Phone.DOWN);
		}
	}

	@Test
	public void goToPageBookmarksAndLastPosition() throws Exception {
		book();
		Phone.key('6');
		Phone.form("20", null, true);
		// Page n is expected to start at (n - 1) * 128 bytes, so page 20 starts at byte 2432.
		Phone.until(() -> ReaderCanvas.bytePos == 19 * 128);
		Phone.reading();
		// bookmark 1 here, then read on two pages
		Phone.key(Phone.BACK);
		Phone.choose(2);
		Phone.reading();
		Phone.key(Phone.DOWN);
		Phone.reading();
		Phone.key(Phone.DOWN);
		Phone.reading();
		// Two pages past the bookmark is the furthest position, and paging back one page must not
		// lower it.
		int furthest = ReaderCanvas.bytePos;
		Phone.key(Phone.UP);
		Phone.reading();
		Phone.key(Phone.BACK);
		Phone.until(() -> Phone.state() == 3);
		while (ReaderCanvas.selectedRow != 2) Phone.key(Phone.DOWN);
		Phone.key(Phone.BACK);
		Phone.until(() -> ReaderCanvas.bytePos == 19 * 128);
		Phone.reading();
		Phone.key(Phone.BACK);
		Phone.until(() -> Phone.state() == 3);
		while (ReaderCanvas.selectedRow != 7) Phone.key(Phone.DOWN);
		Phone.key(Phone.BACK);
		Phone.until(() -> ReaderCanvas.bytePos == furthest);
		Phone.reading();
		// the state file holds magic 50, the position, the furthest position and the bookmarks
		byte[] state = Files.readAllBytes(Phone.file("a:\\NAV\\NAV_TCR.idx").toPath());
		// Bytes 5-6 and 10-11 are read little-endian, low 16 bits only, as the furthest position
		// and the first bookmark.
		assertEquals(50, state[0]);
		assertEquals(furthest, (state[5] & 0xFF) + ((state[6] & 0xFF) << 8));
		assertEquals(19 * 128, (state[10] & 0xFF) + ((state[11] & 0xFF) << 8));
	}

	@Test
	public void infoScreen() throws Exception {
		book();
		Phone.key(Phone.INFO);
		Phone.until(() -> Phone.state() == 12);
		Thread.sleep(300);
		int[] shown = Phone.screen(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
		assertArrayEquals(Phone.ink((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) ReaderCanvas.frameBuffer).getImage(), 0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight), shown);
		assertTrue(Phone.count(shown) > 300);
		Phone.key(Phone.DOWN);
		Phone.reading();
	}
}
