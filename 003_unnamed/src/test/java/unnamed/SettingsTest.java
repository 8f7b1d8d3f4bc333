/*
 * Changes settings through the Settings menu as a user would, then checks the pager's font, the
 * page layout, the screen, and the bytes written to options.dat and to the book's state file.
 * options() and font() are the shared menu paths; Phone.choose picks rows by index and waits for
 * the menu state first. Tests that change static ReaderCanvas fields set them back at the end,
 * because every test in the JVM shares one running MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

// fonts, layout, status bar, encoding, timers, backlight, auto-off and reminder, from the
// Settings menu; options.dat and the book's state file keep them
public class SettingsTest {

	// main menu / Settings / row of the options menu
	static void options(int row) throws Exception {
		Phone.key(Phone.MENU);
		Phone.choose(1);
		Phone.choose(row);
	}

	/**
	 * Picks a font by its position in the font list, leaves both menus with BACK, and waits until
	 * the page is laid out again.
	 */
	static void font(String name) throws Exception {
		options(0);
		Phone.choose(Arrays.asList(ReaderCanvas.listItems).indexOf(name));
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}

	@Test
	public void fontsFromFontlistFontpathAndSystem() throws Exception {
		Phone.start();
		Phone.open("resource:res/rmhelp.txt");
		font("BIG");
		// BIG, named by fontlist.dat, is hashed under an upper-case drive letter, while SMALL from
		// the fontpath keeps its path as written; the line heights follow the two font files
		// Phone.start copied.
		assertEquals(BitmapFont.hashName("A:\\F\\BIG.FNT"), Phone.pager().style.fontId);
		assertEquals(16, Phone.pager().style.lineHeight);
		font("SMALL");
		assertEquals(BitmapFont.hashName("a:\\fonts\\SMALL.FNT"), Phone.pager().style.fontId);
		assertEquals(8, Phone.pager().style.lineHeight);
		font(AppUi.fontNames[0]);
		assertTrue(Phone.pager().style instanceof SystemFont);
	}

	// a font of the -1 format ('A': left bearing 2, width 3, right 1): each glyph sits at the pen
	// plus its bearing, and the pen moves as stringWidth measures
	@Test
	public void paddedFontDrawnAsMeasured() throws Exception {
		Phone.start();
		// Only columns 3 onward of the 192-pixel atlas are filled, so column position decides
		// which pixels a glyph takes.
		BufferedImage atlas = new BufferedImage(192, 8, BufferedImage.TYPE_BYTE_BINARY);
		atlas.getGraphics().fillRect(3, 0, 189, 8);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream(), fnt = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(atlas, "png", png);
		// Font bytes as written here: format -1, height 8, three bytes per code (left bearing,
		// width, right bearing) with only 'A' non-zero, a little-endian 4-byte PNG length, then
		// the PNG.
		fnt.write(new byte[] { -1, 8 });
		for (int c = 0; c < 256; c++) fnt.write(c == 'A' ? new byte[] { 2, 3, 1 } : new byte[3]);
		fnt.write(new byte[] { (byte) png.size(), (byte) (png.size() >> 8), 0, 0 });
		png.writeTo(fnt);
		Phone.put("a:\\F\\PAD.FNT", fnt.toByteArray());
		BitmapFont font = new BitmapFont("a:\\F\\PAD.FNT", (byte) 0, false, (byte) 0, false);
		javax.microedition.lcdui.Image line = javax.microedition.lcdui.Image.createImage(16, 16);
		font.drawString(line.getGraphics(), 0, 0, "AA");
		font.drawBytes(line.getGraphics(), 0, 8, "AA".getBytes(), 0, 2, false);
		// Each 'A' advances 2 + 3 + 1 = 6, so AA is 12 wide, with ink at columns 2-4 and 8-10 for
		// drawString at y 0 and for drawBytes at y 8.
		int[] row = { 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0 };
		assertEquals(12, font.stringWidth("AA"));
		assertArrayEquals(row, Phone.ink((BufferedImage) ((J2SEMutableImage) line).getImage(), 0, 0, 16, 1));
		assertArrayEquals(row, Phone.ink((BufferedImage) ((J2SEMutableImage) line).getImage(), 0, 8, 16, 1));
		// drawn in reverse, only the bytes from offset on
		line = javax.microedition.lcdui.Image.createImage(16, 8);
		font.drawBytes(line.getGraphics(), 0, 0, "AA".getBytes(), 1, 1, true);
		// Only the byte at offset 1 is drawn and it starts at the pen, so the row keeps its first
		// six values and is blank after that.
		assertArrayEquals(java.util.Arrays.copyOf(java.util.Arrays.copyOf(row, 6), 16), Phone.ink((BufferedImage) ((J2SEMutableImage) line).getImage(), 0, 0, 16, 1));
	}

	@Test
	public void layoutBarAndEncodingSavedAndRestored() throws Exception {
		Phone.start();
		Phone.put("a:\\S\\SET.TXT", Phone.book("set", 500));
		Phone.open("a:\\S\\SET.TXT");
		// Layout row 5 for line spacing, then the bar menu (two presses step from bottom to none
		// to top) and inverted text, then code page 1.
		options(1);
		Phone.choose(5); // line spacing 1 -> 2
		Phone.key(Phone.BACK);
		Phone.choose(2);
		Phone.choose(1); // status bar bottom -> none
		Phone.choose(1); // -> top
		Phone.choose(4); // inverted text
		Phone.key(Phone.BACK);
		Phone.choose(3);
		Phone.choose(1); // code page 1
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
		BaseFont style = Phone.pager().style;
		assertEquals(1, style.codePage);
		assertTrue(style.inverted);
		// Lines per page: each line takes lineHeight + 2 and the top bar takes barHeight + 1; with
		// lineHeight 8 and barHeight 9, for instance, (179 - 10) / 10 gives 16.
		assertEquals((176 + 1 + 2 - (ReaderCanvas.barHeight + 1)) / (style.lineHeight + 2), TextPager.linesPerPage);
		// the bar on top: its rows on screen are the status bar image
		BufferedImage bar = (BufferedImage) ((J2SEMutableImage) Phone.get("barImage")).getImage();
		// A pause of over a second before the bar rows on screen are compared with barImage.
		Thread.sleep(1100);
		assertArrayEquals(Phone.ink(bar, 0, 0, 132, ReaderCanvas.barHeight), Phone.screen(0, 0, 132, ReaderCanvas.barHeight));
		byte[] opt = Files.readAllBytes(Phone.file("a:\\options.dat").toPath());
		assertArrayEquals(new byte[] { 55, 10, 30, 2, 1 }, Arrays.copyOf(opt, 5));
		assertEquals(1, Files.readAllBytes(Phone.file("a:\\S\\SET_TXT.idx").toPath())[9]);
		// the next start reads them back
		ReaderCanvas.lineSpacing = 0;
		ReaderCanvas.barPosition = 0;
		ReaderCanvas.invertText = false;
		// loadOptions is private and is called through reflection after the three fields are
		// cleared, so the values can only come back from the saved files.
		Method load = ReaderCanvas.class.getDeclaredMethod("loadOptions");
		load.setAccessible(true);
		load.invoke(MIDlet1.canvas);
		assertEquals(2, ReaderCanvas.lineSpacing);
		assertEquals(1, ReaderCanvas.barPosition);
		assertTrue(ReaderCanvas.invertText);
		assertEquals("a:\\S\\SET.TXT", ReaderCanvas.currentPath);
		// Puts spacing, bar and inversion back and selects code page 0, so tests run later see
		// these values.
		ReaderCanvas.lineSpacing = 1;
		ReaderCanvas.barPosition = 2;
		ReaderCanvas.invertText = false;
		options(3);
		Phone.choose(0);
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}

	@Test
	public void timersBacklightAutoOffAndReminder() throws Exception {
		Phone.start();
		Phone.put("a:\\S\\TIME.TXT", Phone.book("time", 3000));
		Phone.open("a:\\S\\TIME.TXT");
		options(4);
		for (int i = 0; i < 15; i++) Phone.choose(2); // timer 3: 600 -> 2000, then 100
		assertEquals(AppUi.resourceStrings[80] + 3 + AppUi.resourceStrings[81] + 100, ReaderCanvas.listItems[2]);
		Phone.key(Phone.BACK);
		Phone.choose(5);
		assertEquals("off", System.getProperty("com.siemens.mp.game.Light"));
		Phone.choose(5);
		assertEquals("on", System.getProperty("com.siemens.mp.game.Light"));
		Phone.choose(7); // reminder every 40 minutes
		Phone.choose(6); // auto-off after 15 minutes
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
		// page timer 3 turns pages by itself; '7' holds the next turn off for 3 s
		Phone.key('3');
		int start = ReaderCanvas.bytePos;
		Phone.until(() -> ReaderCanvas.bytePos > start);
		// timerDeadline read before and after '7': the hold must add 3000 ms, with up to 500 ms
		// more allowed.
		long deadline = (Long) Phone.get("timerDeadline");
		Phone.key('7');
		long held = (Long) Phone.get("timerDeadline") - deadline; // a page turn under way may add its own time
		assertTrue(held >= 3000 && held < 3500);
		Phone.key('3');
		Phone.reading();
		System.clearProperty("com.siemens.mp.game.Vibrator");
		// Backdating the last reminder by 40 min and 1 s makes it due; it shows as a 1000 ms value
		// in the Vibrator property, cleared first so no earlier value counts.
		ReaderCanvas.lastReminderTime = System.currentTimeMillis() - 40 * 60000 - 1000;
		Phone.until(() -> "1000".equals(System.getProperty("com.siemens.mp.game.Vibrator")));
		// Backdating the last activity by 15 min and 1 s brings up the auto-off warning, which
		// must be AppUi.boxImage centred on the screen.
		ReaderCanvas.lastActivity = System.currentTimeMillis() - 15 * 60000 - 1000;
		Thread.sleep(1000);
		int x = (ReaderCanvas.screenWidth - AppUi.boxWidth) / 2, y = (ReaderCanvas.screenHeight - AppUi.boxHeight) / 2;
		assertArrayEquals(Phone.ink((BufferedImage) ((J2SEMutableImage) AppUi.boxImage).getImage(), 0, 0, AppUi.boxWidth, AppUi.boxHeight), Phone.screen(x, y, AppUi.boxWidth, AppUi.boxHeight));
		// Resets activity and the auto-off and reminder minutes so the reader keeps running, then
		// checks that it still pages.
		ReaderCanvas.lastActivity = System.currentTimeMillis();
		ReaderCanvas.autoOffMinutes = 10;
		ReaderCanvas.reminderMinutes = 30;
		Phone.key(Phone.DOWN);
		Phone.reading();
	}
}
