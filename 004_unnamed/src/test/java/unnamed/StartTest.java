/*
 * Starts the reader on the emulator and checks the first screens by pixels. First the bundled help
 * text is loaded as the book, and its laid-out page must match the screen above the status bar.
 * Then the menu key opens the main menu, whose second label is compared against the same text
 * drawn by the menu's bitmap font. Last, the Files panel shows the free space. Two back keys end
 * the test in reading mode.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

public class StartTest {

	@Test
	public void startShowsHelpThenMainMenu() throws Exception {
		Phone.start();
		assertEquals("resource:res/rmhelp.txt", BookCanvas.currentPath);
		assertEquals(new File("../res/rmhelp.txt").length(), BookCanvas.book.length);
		// the page the renderer laid out is what the screen shows (it gets there only by blitToScreen)
		BufferedImage page = Phone.shownPage();
		// The page area leaves out the status bar and the one-pixel line above it.
		int h = BookCanvas.screenHeight - BookCanvas.statusBarHeight - 1;
		int[] shown = Phone.screen(0, 0, BookCanvas.screenWidth, h);
		// More than 500 inked pixels keeps a blank screen from matching a blank page.
		assertTrue(Phone.count(shown) > 500);
		assertArrayEquals(Phone.ink(page, 0, 0, BookCanvas.screenWidth, h), shown);

		Phone.key(Phone.MENU);
		Phone.until(() -> Phone.state() == 3);
		for (int i = 0; i < 6; i++) assertEquals(Resources.strings[i], BookCanvas.menuItems[i]);
		// the second row holds its label in the menu font
		FontBase font = BookCanvas.font;
		assertTrue(font instanceof BitmapFont);
		// Rows start 8 pixels down and step lineHeight + 1; with lineHeight 10, y = 8 + 10 + 11 =
		// 29 is the top of the second row.
		int y = 8 + font.lineHeight + (font.lineHeight + 1), w = font.measureString(Resources.strings[1]);
		Image label = Image.createImage(w, font.lineHeight);
		font.drawText(label.getGraphics(), 0, 0, Resources.strings[1]);
		assertTrue(Phone.count(Phone.screen(6, y, w, font.lineHeight)) > 20);
		assertArrayEquals(Phone.ink((BufferedImage) ((J2SEMutableImage) label).getImage(), 0, 0, w, font.lineHeight), Phone.screen(6, y, w, font.lineHeight));
		// Files: the free space panel
		Phone.choose(0);
		// Integer division rounds the free bytes down to whole megabytes before the label is
		// drawn.
		String free = FileBuffer.availableSpace() / 1024 / 1024 + "Mb";
		w = font.measureString(free);
		label = Image.createImage(w, font.lineHeight);
		font.drawText(label.getGraphics(), 0, 0, free);
		assertArrayEquals(Phone.ink((BufferedImage) ((J2SEMutableImage) label).getImage(), 0, 0, w, font.lineHeight),
				Phone.screen(BookCanvas.screenWidth - 2 - BookCanvas.buttonWidth / 2 - w / 2, 7 + font.lineHeight, w, font.lineHeight));
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}
}
