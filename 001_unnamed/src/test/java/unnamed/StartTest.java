package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsHelpThenMainMenu() throws Exception {
		// The first start opens the help text.
		Phone.start();
		assertEquals("resource:res/rmhelp.txt", ReaderCanvas.currentPath);
		// the first line of the help, drawn by the reading font at the page's left margin
		FontBase font = ((TextPager) Phone.get(MIDlet1.canvas, "pager")).font;
		int w = font.stringWidth("HELP") + 2, h = font.lineHeight;
		int[] expected = Phone.drawn(font, "HELP", 1, 0, w, h);
		assertTrue(Phone.dark(expected) > 20);
		assertArrayEquals(expected, Phone.screen(0, 0, w, h));

		Phone.key(Phone.MENU);
		// Waits for the main menu, whose six items are the first six strings.
		Phone.until(() -> Phone.state() == 3 && ReaderCanvas.menuItems.length == 6);
		for (int i = 0; i < 6; i++) assertEquals(UiHelper.strings[i], ReaderCanvas.menuItems[i]);
		// title strip and the chosen row are drawn inverted: mostly dark
		int rowY = 4 + ReaderCanvas.fontRenderer.lineHeight + 3;
		int[] row = Phone.screen(6, rowY, ReaderCanvas.listWidth - 12, ReaderCanvas.fontRenderer.lineHeight);
		assertTrue(Phone.dark(row) > row.length / 2);
		Phone.key(Phone.BACK);
		Phone.until(() -> Phone.state() == 0);
	}
}
