package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs MIDlet1 once per test JVM in MicroEmulator without a window, as siemens/start.sh 004 does
// (Siemens device, 004.jad properties, phone file system in target/phone-fs; the display painted as
// its window paints it), and acts as its user.
final class Phone {
	static final int MENU = -62, BACK = -61, UP = -59, DOWN = -60, NEXT = -14, PREV = -13, INFO = -26;
	static final File FS = new File("target/phone-fs");
	static Common emulator;

	static synchronized void start() throws Exception {
		// A second call in the same JVM does nothing, so every test class may call it.
		if (MIDlet1.canvas != null) return;
		// Each run starts on an empty phone file system.
		deleteTree(FS);
		new File(FS, "a").mkdirs();
		new File(FS, "4").mkdirs();
		// The phone's file system root is this folder, so file() maps phone paths into it.
		System.setProperty("com.siemens.mp.io.File.root", FS.getPath());
		System.setProperty("com.siemens.OSVersion", "56");
		// Headless keeps its emulator and context private, so they are reached by reflection.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Headless headless = new Headless();
		emulator = (Common) f.get(headless);
		f = Headless.class.getDeclaredField("context");
		f.setAccessible(true);
		Object context = f.get(headless);
		f = context.getClass().getDeclaredField("displayComponent");
		f.setAccessible(true);
		// The display component is swapped before initParams, so the MIDlet paints through
		// WindowDisplay.
		f.set(context, new WindowDisplay());
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--propertiesjad", "../siemens/004.jad", "--appclassloader", "system", "unnamed.MIDlet1" })),
				new DeviceEntry("Siemens", null, "siemens/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		reading();
	}

	// quits through the main menu's exit row and starts the MIDlet again
	static void restart() throws Exception {
		key(MENU);
		choose(5);
		// instance is null once the old MIDlet has ended.
		until(() -> MIDlet1.instance == null);
		// Cleared so that reading() waits for the canvas of the new MIDlet, not the old one.
		MIDlet1.canvas = null;
		emulator.initMIDlet(true);
		reading();
	}

	// paints the Canvas as MicroEmulator's window does, with its display image locked
	static final class WindowDisplay extends org.microemu.app.ui.noui.NoUiDisplayComponent {
		public void repaintRequest(int x, int y, int w, int h) {
			Object screen = getDisplayImage();
			// With no display image yet, the component itself is the lock.
			synchronized (screen == null ? this : screen) {
				super.repaintRequest(x, y, w, h);
			}
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	// waits up to 20 s for check to hold
	static void until(Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The check runs before the first sleep, so one that already holds costs no waiting.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	static Object get(String name) throws Exception {
		Field f = BookCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(MIDlet1.canvas);
	}

	static int state() throws Exception {
		return ((Integer) get("state")).intValue();
	}

	static PageRenderer renderer() throws Exception {
		return (PageRenderer) get("renderer");
	}

	// presses a key (further apart than the key repeat time) and waits until the worker took it
	static void key(int code) throws Exception {
		Thread.sleep(550);
		MIDlet1.canvas.keyPressed(code);
		// canvas is null when the key ended the MIDlet, and there is no worker left to wait for.
		until(() -> MIDlet1.canvas == null || ((Byte) get("pendingKey")).byteValue() == 0);
	}

	// moves the menu cursor to row
	static void to(int row) throws Exception {
		until(() -> state() == 3);
		// The cursor row is scrollOffset + selectedIndex. Each key moves it one row.
		while (BookCanvas.scrollOffset + BookCanvas.selectedIndex != row)
			key(BookCanvas.scrollOffset + BookCanvas.selectedIndex < row ? DOWN : UP);
	}

	// moves the menu cursor to row and selects it
	static void choose(int row) throws Exception {
		to(row);
		key(MENU);
	}

	// the row of the menu on screen that reads text
	static int row(String text) throws Exception {
		until(() -> state() == 3 && java.util.Arrays.asList(BookCanvas.menuItems).contains(text));
		return java.util.Arrays.asList(BookCanvas.menuItems).indexOf(text);
	}

	// answers the form on screen: fills its first field (and the second, if given), then OK or Cancel
	static void form(String text, String second, boolean ok) throws Exception {
		until(() -> Display.getDisplay(MIDlet1.instance).getCurrent() instanceof Form);
		if (text != null) BookCanvas.inputField.setString(text);
		if (second != null) BookCanvas.offsetField.setString(second);
		// Only the command type, OK or CANCEL, is passed with meaning. The label is empty and the
		// displayable null.
		MIDlet1.canvas.commandAction(new Command("", ok ? Command.OK : Command.CANCEL, 1), null);
	}

	// opens a book by name through Files / Open file
	static void open(String path) throws Exception {
		key(MENU);
		choose(0);
		choose(0);
		form(path, null, true);
		until(() -> BookCanvas.currentPath.equals(path));
		reading();
		// Checked again after the page is laid out, in case the path changed while it loaded.
		if (!BookCanvas.currentPath.equals(path)) throw new AssertionError(BookCanvas.currentPath);
	}

	static void put(String path, byte[] data) throws Exception {
		File f = file(path);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), data);
	}

	static File file(String path) {
		// A drive letter at index 1 becomes a folder: "a:\\b\\c.txt" maps to a/b/c.txt. Other
		// paths go under a/, so "books\\inner.txt" maps to a/books/inner.txt.
		return new File(FS, path.indexOf(':') == 1 ? path.replace(":", "").replace('\\', '/') : "a/" + path.replace('\\', '/'));
	}

	// a book of numbered words, a line break every 8 words
	static byte[] book(String word, int words) {
		StringBuffer b = new StringBuffer();
		// Words are "word1 word2 … word8\r\nword9 …": a space after each word, a CRLF after every
		// eighth.
		for (int i = 1; i <= words; i++) b.append(word).append(i).append(i % 8 == 0 ? "\r\n" : " ");
		return b.toString().getBytes();
	}

	// the text of the page on screen, read back from the book between its start and end offsets
	static String page() throws Exception {
		byte[] b = new byte[BookCanvas.pageEnd - BookCanvas.currentOffset];
		// Locked so the seek and read cannot interleave with the reader's own use of the book.
		synchronized (BookCanvas.book) {
			BookCanvas.book.seek(BookCanvas.currentOffset);
			BookCanvas.book.readBytes(b, 0, b.length);
		}
		return new String(b);
	}

	// waits until a page is shown and laid out
	static void reading() throws Exception {
		until(() -> MIDlet1.canvas != null && state() == 0 && ((Byte) get("pendingKey")).byteValue() == 0 && renderer() != null && renderer().isIdle());
		// Extra time after the renderer reports idle before the screen is compared.
		Thread.sleep(200);
	}

	// the renderer's image of the page now shown (it may be laying out the next one already)
	static BufferedImage shownPage() throws Exception {
		PageRenderer r = renderer();
		int i = 0;
		while (r.slotStart[i] != BookCanvas.currentOffset) i++;
		return (BufferedImage) ((J2SEMutableImage) r.slotImages[i]).getImage();
	}

	// the emulator's screen, 1 = ink
	static int[] screen(int x, int y, int w, int h) {
		J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return ink((BufferedImage) display.getImage(), x, y, w, h);
	}

	static int[] ink(BufferedImage img, int x, int y, int w, int h) {
		int[] p = new int[w * h];
		synchronized (img) {
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
					p[j * w + i] = (img.getRGB(x + i, y + j) & 0xFF) < 128 ? 1 : 0;
		}
		return p;
	}

	static int count(int[] p) {
		int n = 0;
		for (int i = 0; i < p.length; i++) n += p[i];
		return n;
	}

	static void deleteTree(File f) {
		File[] c = f.listFiles();
		// listFiles is null for a plain file or a missing one. Children go first because a folder
		// must be empty to delete.
		for (int i = 0; c != null && i < c.length; i++) deleteTree(c[i]);
		f.delete();
	}
}
