package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One test a job, run on the phone as its user runs it (see Phone); the last one quits and starts again.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserJobsTest {
	static final byte[] TEXT = Phone.book("word", 3000);
	static final File SITE = new File("target/site");
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		SITE.mkdirs();
		// Binding port 0 finds a free port. It is closed so the search site can bind it.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		Thread t = new Thread(() -> {
			try {
				// Errors of the site are dropped. A test that needs it then times out in until.
				searchsite.SearchSite.main(new String[] { "" + port, SITE.getPath() });
			} catch (Exception e) {
			}
		});
		// A daemon thread, so the running site does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// the search site's placeholder host is reached through the proxy setting, as on the other builds
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	// pages forward three times and back again; each page back ends where the later one began
	static void pageThrough(String name, byte[] file) throws Exception {
		Phone.put(name, file);
		Phone.open(name);
		assertEquals(TEXT.length, BookCanvas.book.length);
		assertTrue(Phone.page().startsWith("word1 word2 "));
		int[] starts = new int[4];
		for (int i = 0; i < 3; i++) {
			starts[i] = BookCanvas.currentOffset;
			Phone.key(Phone.NEXT);
			Phone.reading();
			// Offsets count bytes of the plain text even for PDB and TCR books, so the page must
			// match TEXT at the same offset.
			assertEquals(new String(TEXT, BookCanvas.currentOffset, 40), Phone.page().substring(0, 40));
		}
		starts[3] = BookCanvas.currentOffset;
		assertTrue(starts[3] > starts[2] && starts[2] > starts[1]);
		for (int i = 3; i > 0; i--) {
			Phone.key(Phone.PREV);
			Phone.reading();
			// Each page laid out backward must end exactly where the later page began.
			assertEquals(starts[i], BookCanvas.pageEnd);
		}
		// Three pages back ends before the second page's start.
		assertTrue(BookCanvas.currentOffset < starts[1]);
	}

	@Test
	public void a_pagesPlainPalmDocAndTcrBooks() throws Exception {
		pageThrough("plain.txt", TEXT);
		pageThrough("plain.pdb", Books.pdb(TEXT, false));
		pageThrough("packed.prc", Books.pdb(TEXT, true));
		long made = Phone.file("story_tcr.idy").lastModified();
		pageThrough("story.tcr", Books.tcr(TEXT));
		assertTrue(Phone.file("story_tcr.idy").length() > 12);
		// a second open reads the saved index instead of building it again
		Phone.open("plain.txt");
		made = Phone.file("story_tcr.idy").lastModified();
		// More than a second apart, so a rewrite would show even with whole-second timestamps.
		Thread.sleep(1100);
		Phone.open("story.tcr");
		assertFalse(BookCanvas.book.needsIndex());
		assertEquals(made, Phone.file("story_tcr.idy").lastModified());
	}

	@Test
	public void b_browsesFoldersOpensByNameAndDeletes() throws Exception {
		Phone.put("books\\inner.txt", Phone.book("inner", 50));
		Phone.put("gone.tcr", Books.tcr(TEXT));
		Phone.open("gone.tcr");
		// Opening a TCR book leaves its position file (_tcr.idx) and its index (_tcr.idy).
		assertTrue(Phone.file("gone_tcr.idx").exists() && Phone.file("gone_tcr.idy").exists());
		// a name without a dot is tried with the known suffixes
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(0);
		Phone.form("plain", null, true);
		Phone.until(() -> BookCanvas.currentPath.equals("plain.txt"));
		Phone.reading();
		// the parent entry, folders first, then files
		Phone.key(Phone.MENU);
		Phone.choose(0);
		// Row 4 is the parent entry and row 5 the first folder. Names are listed upper-cased.
		assertEquals("\\..", BookCanvas.menuItems[4]);
		assertEquals("\\BOOKS", BookCanvas.menuItems[5]);
		Phone.choose(5);
		Phone.choose(Phone.row("INNER.TXT"));
		Phone.until(() -> BookCanvas.currentPath.equals("BOOKS\\INNER.TXT"));
		Phone.reading();
		assertTrue(Phone.page().startsWith("inner1 inner2"));
		// up again: the folder left is preselected
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(4);
		Phone.row("GONE.TCR");
		// After going up, the cursor rests on the folder just left.
		assertEquals("\\BOOKS", BookCanvas.menuItems[BookCanvas.scrollOffset + BookCanvas.selectedIndex]);
		// '1' deletes the file under the cursor with its position file and TCR index
		Phone.to(Phone.row("GONE.TCR"));
		Phone.key('1');
		// The delete prompt needs no text, only OK.
		Phone.form(null, null, true);
		Phone.until(() -> !java.util.Arrays.asList(BookCanvas.menuItems).contains("GONE.TCR"));
		assertFalse(Phone.file("gone.tcr").exists() || Phone.file("gone_tcr.idx").exists() || Phone.file("gone_tcr.idy").exists());
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}

	// Files / Download URL: url and offset, then the save name and the raw option
	static void download(String url, String offset, String name, boolean raw) throws Exception {
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(1);
		Phone.form(url, offset, true);
		// The options group exists once the second form, with the save name and raw option, is
		// shown.
		Phone.until(() -> BookCanvas.optionsGroup != null);
		BookCanvas.optionsGroup.setSelectedIndex(0, raw);
		Phone.form(name, null, true);
		// A refused download ends on a resource text, as the no-space case below does.
		Phone.until(() -> BookCanvas.currentPath.equals(name) || BookCanvas.currentPath.startsWith("resource:"));
		Phone.reading();
	}

	@Test
	public void c_downloadsPagesAndFilesAndResumes() throws Exception {
		// The page holds a tag, &nbsp; and a link, followed by 300 filler words.
		String page = "<html><body><p>Get&nbsp;it at http://127.0.0.1:" + port + "/books/next.txt now</p>" + new String(Phone.book("x", 300)) + "</body></html>";
		Files.write(new File(SITE, "page.htm").toPath(), page.getBytes());
		Files.write(new File(SITE, "next.txt").toPath(), TEXT);
		String url = "127.0.0.1:" + port + "/books/";
		download(url + "page.htm", "0", "page.txt", false);
		String got = new String(Files.readAllBytes(Phone.file("page.txt").toPath()));
		// The file starts with strings[71], then the URL, '!', the offset and CRLF.
		assertTrue(got.startsWith(Resources.strings[71] + "http://" + url + "page.htm!0\r\n"));
		// Going by this text, the tag gives way to a space and &nbsp; is dropped without one.
		assertTrue(got.contains(" Getit at http://" + url + "next.txt now "));
		assertFalse(got.contains("<p>"));
		// the URLs on the page (the first is the page's own, from its header) are offered as commands; the first fills the form
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(1);
		Phone.until(() -> BookCanvas.inputField != null && BookCanvas.offsetField != null);
		assertEquals(url + "page.htm", BookCanvas.inputField.getString());
		// A command labelled url!offset splits at '!' into the two fields.
		MIDlet1.canvas.commandAction(new Command("127.0.0.1:1/a.txt!7", Command.ITEM, 3), null);
		assertEquals("127.0.0.1:1/a.txt", BookCanvas.inputField.getString());
		assertEquals("7", BookCanvas.offsetField.getString());
		Phone.form(null, null, false);
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
		// raw file, then the same file resumed from byte 1000
		download(url + "next.txt", "0", "next.txt", true);
		assertArrayEquals(TEXT, Files.readAllBytes(Phone.file("next.txt").toPath()));
		assertTrue(Phone.page().startsWith("word1 "));
		// Resuming from 1000 saves a header line with strings[100] and 1000, then the text from
		// byte 1000 on.
		download(url + "next.txt", "1000", "rest.txt", false);
		got = new String(Files.readAllBytes(Phone.file("rest.txt").toPath()));
		assertTrue(got.contains(Resources.strings[100] + "1000\r\n"));
		assertTrue(got.endsWith(new String(TEXT, 1000, TEXT.length - 1000)));
		// too little space: refused before connecting
		System.setProperty("com.siemens.mp.io.File.space", "1");
		try {
			download(url + "next.txt", "0", "full.txt", true);
			assertEquals("resource:res/nospace.txt", BookCanvas.currentPath);
		} finally {
			System.clearProperty("com.siemens.mp.io.File.space");
		}
	}

	@Test
	public void d_searchesTheBookSiteThroughTheProxy() throws Exception {
		Files.write(new File(SITE, "fox tale.txt").toPath(), "The brown fox.".getBytes());
		// a raw download before must not make the search result raw
		download("127.0.0.1:" + port + "/books/fox%20tale.txt", "0", "tale.txt", true);
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(2);
		Phone.form("brown fox", null, true);
		Phone.until(() -> BookCanvas.currentPath.equals("search.txt"));
		Phone.reading();
		String got = new String(Files.readAllBytes(Phone.file("search.txt").toPath()));
		assertTrue(got, got.contains("http://www.search.example/books/fox%20tale.txt"));
		assertFalse(got.contains("<a "));
	}

	@Test
	public void e_searchesFindsNextGoesToPagesAndBookmarks() throws Exception {
		String text = new String(TEXT);
		// Offsets in TEXT. "Needle " is inserted before first, so in the file the second hit lies
		// at second + 7.
		int first = text.indexOf("word500 "), second = text.indexOf("word900 ");
		Phone.put("needles.txt", (text.substring(0, first) + "Needle " + text.substring(first, second) + "needle " + text.substring(second)).getBytes());
		Phone.open("needles.txt");
		Phone.key('4');
		// The search ignores case: "NEEDLE" finds "Needle" and then "needle".
		Phone.form("NEEDLE", null, true);
		Phone.until(() -> BookCanvas.currentOffset == first);
		Phone.reading();
		assertTrue(Phone.page().startsWith("Needle word500"));
		Phone.key('4');
		Phone.until(() -> BookCanvas.currentOffset == second + 7);
		Phone.reading();
		// '6': go to page 5, i.e. byte 512
		Phone.key('6');
		Phone.form("5", null, true);
		Phone.until(() -> BookCanvas.currentOffset == 512);
		Phone.reading();
		// bookmark 1 here, read on, then back to it; the furthest page reached is kept too
		Phone.key(Phone.BACK);
		Phone.choose(2);
		Phone.reading();
		Phone.key(Phone.NEXT);
		Phone.reading();
		Phone.key(Phone.BACK);
		Phone.to(2);
		Phone.key(Phone.BACK);
		Phone.until(() -> BookCanvas.currentOffset == 512);
		Phone.reading();
		Phone.key(Phone.BACK);
		Phone.choose(7);
		Phone.until(() -> BookCanvas.currentOffset == second + 7);
		Phone.reading();
		byte[] idx = Files.readAllBytes(Phone.file("needles_txt.idx").toPath());
		assertEquals(50, idx[0]);
		// Bytes 10 and 11 hold 512 low byte first: 0x00, 0x02.
		assertEquals(512, (idx[10] & 0xFF) + ((idx[11] & 0xFF) << 8));
	}

	// a search in a TCR book leaves the text decoded on the page found and the pages after it
	@Test
	public void e_searchesATcrBookThenPagesOn() throws Exception {
		String text = new String(TEXT);
		Phone.put("found.tcr", Books.tcr(TEXT));
		Phone.open("found.tcr");
		Phone.key('4');
		Phone.form("WORD1500", null, true);
		// A TCR search for upper-case WORD1500 lands on the lower-case text.
		Phone.until(() -> BookCanvas.currentOffset == text.indexOf("word1500 "));
		for (int i = 0; i < 3; i++) {
			Phone.reading();
			// Every page read back after the search equals the plain text between its offsets.
			assertEquals(text.substring(BookCanvas.currentOffset, BookCanvas.pageEnd), Phone.page());
			Phone.key(Phone.NEXT);
		}
	}

	// hyphenation on: a page laid out backward starts where its top line does
	@Test
	public void e_pagesBackOverHyphenatedBreaks() throws Exception {
		StringBuffer b = new StringBuffer();
		// 100 sentences of about 46 bytes, many pages of text.
		for (int i = 100; i < 200; i++) b.append("Plain line " + i + ": the quick brown fox jumps. ");
		byte[] text = b.toString().getBytes();
		Phone.put("hyphen.txt", text);
		Phone.open("hyphen.txt");
		for (int i = 0; i < 6; i++) {
			Phone.key(Phone.NEXT);
			Phone.reading();
		}
		FontBase style = Phone.renderer().style;
		// The left margin adds 1. With the bar at position 1, the page starts below the bar and
		// its dividing row.
		int left = BookCanvas.leftMargin ? 1 : 0, top = (BookCanvas.topMargin ? 1 : 0) + (BookCanvas.barPosition == 1 ? BookCanvas.statusBarHeight + 1 : 0);
		for (int i = 0; i < 6; i++) {
			Phone.key(Phone.PREV);
			Phone.reading();
			javax.microedition.lcdui.Image line = javax.microedition.lcdui.Image.createImage(BookCanvas.screenWidth, top + style.lineHeight);
			int at = BookCanvas.currentOffset;
			while (text[at] == ' ') at++;		// a space at the break is not drawn
			// Only the first 8 bytes are drawn, and only the left 16 pixels of the line are
			// compared.
			style.drawBytes(line.getGraphics(), left, top, text, at, 8, false);
			assertArrayEquals(Phone.ink((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) line).getImage(), left, top, 16, style.lineHeight), Phone.ink(Phone.shownPage(), left, top, 16, style.lineHeight));
		}
	}

	// the info screen's line at y is text, drawn in the menu font, centred (then moved right by dx)
	static void infoLine(String text, int y, int dx) throws Exception {
		FontBase font = BookCanvas.font;
		// Centred with integer division, then moved by dx.
		int w = font.measureString(text), x = (BookCanvas.screenWidth - w) / 2 + dx;
		javax.microedition.lcdui.Image label = javax.microedition.lcdui.Image.createImage(w, font.lineHeight);
		font.drawText(label.getGraphics(), 0, 0, text);
		assertArrayEquals(text, Phone.ink((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) label).getImage(), 0, 0, w, font.lineHeight), Phone.screen(x, y, w, font.lineHeight));
	}

	@Test
	public void f_showsInfoScrollsByItselfAndHelp() throws Exception {
		Phone.put("info.txt", java.util.Arrays.copyOf(TEXT, 12000));
		Phone.open("info.txt");
		Phone.key(Phone.INFO);
		Phone.until(() -> Phone.state() == 12);
		Thread.sleep(700);
		// the book's path in the middle of the info screen, the part read (128 of 12000 bytes) below it
		int y = 9 + (BookCanvas.screenHeight - 91) / 2 + 14;
		infoLine("info.txt", y, 1);
		infoLine(Resources.strings[90] + "1" + Resources.strings[91] + "06%", y + 29, 0);
		Phone.key(Phone.INFO);
		Phone.reading();
		// '1' starts the first speed, '7' puts the next turn off by 3 s, '1' again stops
		int at = BookCanvas.currentOffset;
		Phone.key('1');
		Phone.until(() -> BookCanvas.currentOffset != at);
		Phone.reading();
		long due = ((Long) Phone.get("timerDeadline")).longValue();
		Phone.key('7');
		// '7' adds exactly 3000 ms to the deadline of the next turn.
		assertEquals(due + 3000, ((Long) Phone.get("timerDeadline")).longValue());
		Phone.key('1');
		assertEquals(0, BookCanvas.timerIndex);
		Phone.reading();
		// main menu, help: the help text as a book
		Phone.key(Phone.MENU);
		Phone.choose(3);
		Phone.until(() -> BookCanvas.currentPath.equals("resource:res/rmhelp.txt"));
		Phone.reading();
		assertEquals(new File("../res/rmhelp.txt").length(), BookCanvas.book.length);
	}

	// bundled texts are read through StreamBuffer: a stream that gives no length (1 byte available) and short reads is
	// counted to its end; one that ends before the length it gives ends the text there
	@Test(timeout = 60000)
	public void f_readsBundledTextsFromShortStreams() throws Exception {
		byte[] text = Phone.book("word", 1500), got = new byte[text.length];
		// An available count of 1 gives no length, so the buffer counts the text by reading to its
		// end.
		StreamBuffer b = new StreamBuffer("x", stream(text, 1), false);
		assertEquals(text.length, b.length);
		assertEquals(text.length, b.readBytes(got, 0, got.length));
		assertArrayEquals(text, got);
		// The stream claims 9000 bytes more than it holds, and the text ends where the stream
		// ends.
		b = new StreamBuffer("x", stream(text, text.length + 9000), false);
		int n = 0;
		while (b.readByteInto(got, n)) n++;
		assertEquals(text.length, n);
		assertArrayEquals(text, got);
		b = new StreamBuffer("x", stream(text, text.length + 9000), false);
		// A seek past the real end reads nothing.
		b.seek(text.length + 5000);
		assertFalse(b.readByteInto(got, 0));
		b.seek(0);
		assertEquals(4000, b.readBytes(got, 0, 4000));
		assertArrayEquals(java.util.Arrays.copyOf(text, 4000), java.util.Arrays.copyOf(got, 4000));
	}

	// a stream of text that tells available bytes and gives at most 100 bytes a read
	static StreamHandler stream(byte[] text, int available) {
		return new StreamHandler() {
			public java.io.InputStream open() {
				return new java.io.ByteArrayInputStream(text) {
					public int available() {
						return available;
					}

					public synchronized int read(byte[] b, int off, int len) {
						// At most 100 bytes a read, so every fill of the buffer takes many reads.
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}

			public void close(java.io.InputStream s) {
			}

			public void reset() {
			}
		};
	}

	@Test
	public void g_changesSettingsThatLastOverARestart() throws Exception {
		Phone.put("plain.txt", TEXT);
		Phone.open("plain.txt");
		Phone.key(Phone.MENU);
		Phone.choose(1);
		// fonts: the first system font, then the upper-case and the table-swap toggles
		Phone.choose(0);
		Phone.choose(3);
		Phone.choose(0);
		Phone.choose(0);
		Phone.choose(1);
		Phone.choose(BookCanvas.menuItems.length - 1);
		// code page 3, text format, layout (scroll bar off, status bar off, invert), speed 1, backlight, auto-off, reminder
		Phone.choose(3);
		Phone.choose(2);
		Phone.choose(1);
		Phone.choose(0);
		Phone.choose(5);
		Phone.choose(7);
		Phone.choose(2);
		Phone.choose(0);
		Phone.choose(1);
		Phone.choose(4);
		Phone.choose(5);
		Phone.choose(4);
		Phone.choose(0);
		Phone.choose(3);
		Phone.choose(5);
		Phone.choose(6);
		Phone.choose(7);
		Phone.choose(8);
		Phone.key(Phone.BACK);
		Phone.reading();
		FontBase style = Phone.renderer().style;
		assertTrue(style instanceof FontTextStyle);
		assertEquals(5, style.fontId);
		assertEquals(1, style.upperCase);
		assertTrue(style.transliterate && style.inverted);
		assertEquals(2, style.codePage);
		// inverted: the page is white on black (the left margin column all black), without status bar
		assertEquals(BookCanvas.screenHeight, Phone.count(Phone.ink(Phone.shownPage(), 0, 0, 1, BookCanvas.screenHeight)));
		Phone.key(Phone.NEXT);
		Phone.reading();
		int at = BookCanvas.currentOffset;
		// fontlist.dat names a font in a folder with a dot in its name
		Phone.put("fontlist.dat", "a:\\my.fonts\\serif.fnt\r\n".getBytes());
		// This path maps to the same file that fontlist.dat names, a:\\my.fonts\\serif.fnt.
		Phone.put("my.fonts\\serif.fnt", Files.readAllBytes(new File("../res/sans10.fnt").toPath()));
		// Path, offset and all settings above must survive the restart.
		Phone.restart();
		assertEquals("plain.txt", BookCanvas.currentPath);
		assertEquals(at, BookCanvas.currentOffset);
		style = Phone.renderer().style;
		assertEquals(5, style.fontId);
		assertEquals(1, style.upperCase);
		assertTrue(style.transliterate && style.inverted);
		assertEquals(2, style.codePage);
		assertFalse(BookCanvas.joinLines || BookCanvas.showScrollBar || ((Boolean) Phone.get("backlightOn")).booleanValue());
		assertEquals(0, BookCanvas.barPosition);
		assertEquals(2, BookCanvas.lineSpacing);
		assertEquals(15, BookCanvas.autoOffMinutes);
		assertEquals(40, BookCanvas.reminderMinutes);
		assertEquals(1300, ((int[]) Phone.get("speeds"))[0]);
		// the font menu lists it by its file name
		Phone.key(Phone.MENU);
		Phone.choose(1);
		Phone.choose(0);
		// The font from fontlist.dat is listed by its file name, upper-cased, without its suffix.
		Phone.row("SERIF");
		Phone.choose(BookCanvas.menuItems.length - 1);
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}

	// options and position files are rewritten in place: a write that runs over the old end lengthens the file
	@Test
	public void g_writesOverAFileEnd() throws Exception {
		Phone.put("over.dat", new byte[3]);
		FileBuffer f = FileBuffer.open("over.dat");
		f.seek(2);
		f.writeInt(0x01020304);
		// 3 old bytes, 4 written from offset 2, giving 6.
		assertEquals(6, f.length);
		f.seek(2);
		assertEquals(0x01020304, f.readInt());
		f.close();
	}

	@Test
	public void h_backlightReminderAndAutoOffFollowTheClock() throws Exception {
		Phone.key(Phone.MENU);
		Phone.choose(1);
		Phone.choose(5);
		// Row 5 toggles the light, so it is chosen again only if the first choice turned it off.
		if (!((Boolean) Phone.get("backlightOn")).booleanValue()) Phone.choose(5);
		assertEquals("on", System.getProperty("com.siemens.mp.game.Light"));
		Phone.choose(8);
		Phone.key(Phone.BACK);
		Phone.reading();
		// the clock is put forward: a minute without keys puts the light off, a key on again
		BookCanvas.lastInputTime -= 61000;
		Phone.until(() -> "off".equals(System.getProperty("com.siemens.mp.game.Light")));
		Phone.key(Phone.NEXT);
		// The key turns the light on before key() returns.
		assertEquals("on", System.getProperty("com.siemens.mp.game.Light"));
		Phone.reading();
		// the reminder vibrates every reminderMinutes minutes
		System.clearProperty("com.siemens.mp.game.Vibrator");
		BookCanvas.lastReminderTime -= BookCanvas.reminderMinutes * 60000L;
		Phone.until(() -> "1000".equals(System.getProperty("com.siemens.mp.game.Vibrator")));
		// autoOffMinutes minutes without keys: a warning, 10 s later the reader ends
		BookCanvas.lastInputTime -= BookCanvas.autoOffMinutes * 60000L + 11000;
		Phone.until(() -> MIDlet1.instance == null);
	}
}
