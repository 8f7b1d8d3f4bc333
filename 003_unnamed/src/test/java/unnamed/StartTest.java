/*
 * Checks the first start: the help resource is the open book, the pager's page image is what the
 * screen shows above the status bar, and the main menu lists the first six resource strings, with
 * the second row drawn in the menu font.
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
		assertEquals("resource:res/rmhelp.txt", ReaderCanvas.currentPath);
		assertEquals(new File("../res/rmhelp.txt").length(), ReaderCanvas.document.length);
		// the page the pager laid out is what the screen shows (it gets there only by blitToScreen)
		BufferedImage page = Phone.shownPage();
		// Screen rows above the bottom status bar and its one-pixel rule.
		int h = ReaderCanvas.screenHeight - ReaderCanvas.barHeight - 1;
		int[] shown = Phone.screen(0, 0, ReaderCanvas.screenWidth, h);
		assertTrue(Phone.count(shown) > 500);
		assertArrayEquals(Phone.ink(page, 0, 0, ReaderCanvas.screenWidth, h), shown);

		Phone.key(Phone.MENU);
		Phone.until(() -> Phone.state() == 3);
		for (int i = 0; i < 6; i++) assertEquals(AppUi.resourceStrings[i], ReaderCanvas.listItems[i]);
		// the second row holds its label in the menu font
		BaseFont font = ReaderCanvas.font;
		// The row top is 8 + lineHeight plus one row of lineHeight + 1, and the label starts at x
		// 6; more than 20 ink pixels shows text is there at all.
		int y = 8 + font.lineHeight + (font.lineHeight + 1), w = font.stringWidth(AppUi.resourceStrings[1]);
		Image label = Image.createImage(w, font.lineHeight);
		font.drawString(label.getGraphics(), 0, 0, AppUi.resourceStrings[1]);
		assertTrue(Phone.count(Phone.screen(6, y, w, font.lineHeight)) > 20);
		assertArrayEquals(Phone.ink((BufferedImage) ((J2SEMutableImage) label).getImage(), 0, 0, w, font.lineHeight), Phone.screen(6, y, w, font.lineHeight));
		Phone.key(Phone.BACK);
		Phone.reading();
	}
}
