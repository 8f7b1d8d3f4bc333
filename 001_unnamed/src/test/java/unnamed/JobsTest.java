/*
 * Opens one 1500-word book before each test and runs the reading keys against it: search and find
 * next, go to page, bookmark slots and the furthest position, the info screen, and auto-scroll.
 * Each check waits through Phone until the canvas has settled, then compares page offsets with the
 * text, or compares pixels with text drawn by the same font.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs on an open book: search, go to page, bookmarks, info, auto-scroll.
public class JobsTest {
	static final byte[] TEXT = Phone.book(1500);
	static final String BOOK = "JOBS.TXT";

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.put(BOOK, TEXT);
	}

	@Before
	public void open() throws Exception {
		Phone.home();
		Phone.open(BOOK);
	}

	@Test
	public void searchThenFindNext() throws Exception {
		Phone.key('4');
		// Typed in upper case, yet it matches the lower-case words.
		Phone.form("WORD12", true);
		String text = new String(TEXT);
		// word12 is the first place "word12" occurs; find next moves on to word120.
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.pageOffset == text.indexOf("word12 "));
		Phone.showsWordAt(TEXT, ReaderCanvas.pageOffset);
		Phone.read('4');
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.pageOffset == text.indexOf("word120"));
		Phone.showsWordAt(TEXT, ReaderCanvas.pageOffset);
	}

	@Test
	public void goToPage() throws Exception {
		Phone.key('6');
		Phone.form("5", true);
		// Page 5 starts 4 × 128 = 512 bytes into the text.
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.pageOffset == 4 * 128);
		Phone.showsWordAt(TEXT, 4 * 128);
	}

	@Test
	public void bookmarkAndFurthestPosition() throws Exception {
		Phone.read(Phone.DOWN);
		int mark = ReaderCanvas.pageOffset;
		Phone.key(Phone.BACK);
		Phone.choose(2 + 3);		// slot 4 keeps this page
		Phone.reading();
		Phone.read(Phone.DOWN);
		Phone.read(Phone.DOWN);
		int furthest = ReaderCanvas.pageOffset;
		Phone.key(Phone.BACK);
		Phone.choose(0);
		// Going to page 1 takes the reader back to the start, so the later returns must move it.
		Phone.form("1", true);
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.pageOffset == 0);
		Phone.key(Phone.BACK);
		// A used slot shows "*" after its number in the menu.
		assertTrue(ReaderCanvas.menuItems[5].endsWith("4*"));
		while (ReaderCanvas.cursorIndex != 5) Phone.key(Phone.DOWN);
		Phone.read(Phone.BACK);		// the other soft key on a slot goes to it
		assertEquals(mark, ReaderCanvas.pageOffset);
		Phone.key(Phone.BACK);
		// Row 7 returns to the furthest page read, even though the reader was at offset 0.
		Phone.choose(7);
		Phone.reading();
		assertEquals(furthest, ReaderCanvas.pageOffset);
	}

	@Test
	public void infoScreenShowsSize() throws Exception {
		Phone.key('5');
		Phone.until(() -> Phone.state() == 12);
		Thread.sleep(700);
		// Kilobytes are rounded up; for example 1025 bytes shows as 2Kb.
		String size = UiHelper.strings[69] + ((TEXT.length + 1023) / 1024) + "Kb";
		FontBase font = ReaderCanvas.fontRenderer;
		// When the screen is too short for 74 pixels of rows, rows 7 pixels high are used and y is
		// worked out from 37 pixels instead of 74.
		int row = ((ReaderCanvas.screenHeight - 4 - 74 - 2) - 11) / 2 < 0 ? 7 : 14;
		int y = (row == 14 ? ((ReaderCanvas.screenHeight - 4 - 74 - 2) - 11) / 2 : ((ReaderCanvas.screenHeight - 4 - 37 - 2) - 11) / 2) + 9 + 4 * row + 2;
		int w = font.stringWidth(size), x = (ReaderCanvas.screenWidth - w) / 2;
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, font.lineHeight);
		font.drawString(img.getGraphics(), 0, 0, size);
		int[] expected = new int[w * font.lineHeight];
		img.getRGB(expected, 0, w, 0, 0, w, font.lineHeight);
		// The info screen must hold exactly the pixels the font draws for the size string at that
		// spot.
		assertArrayEquals(expected, Phone.screen(x, y, w, font.lineHeight));
		Phone.read(Phone.DOWN);		// any key returns
	}

	@Test
	public void autoScrollPresetAndDelay() throws Exception {
		Phone.menu(2, 4);
		for (int i = 0; i < 9; i++) Phone.key(Phone.SELECT);		// preset 1: 1200 + 800 = 2000, then 100
		assertTrue(ReaderCanvas.menuItems[0].endsWith(UiHelper.strings[81] + "100"));
		Phone.home();
		int page = ReaderCanvas.pageOffset;
		Phone.key('1');
		Phone.until(() -> ReaderCanvas.pageOffset > page);
		Phone.until(() -> Phone.state() == 0);
		// Key 7 holds the page: it stays put for 2 s and then scrolling goes on by itself.
		Phone.key('7');
		int held = ReaderCanvas.pageOffset;
		Thread.sleep(2000);
		assertEquals(held, ReaderCanvas.pageOffset);
		Phone.until(() -> ReaderCanvas.pageOffset > held);
		Phone.key('1');
		// Key 1 stops auto-scroll, so the slot goes back to 0.
		assertEquals(0, ReaderCanvas.autoScrollSlot);
	}
}
