package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs MIDlet1 once per test JVM in MicroEmulator without a window, as siemens/start.sh does
// (Siemens device, 003.jad properties, phone file system in target/phone-fs; the display painted as
// its window paints it), and acts as its user.
final class Phone {
	/**
	 * These key codes are handed straight to keyPressed.
	 */
	static final int MENU = -62, BACK = -61, UP = -59, DOWN = -60, INFO = -26;
	static final File FS = new File("target/phone-fs");

	static Common emulator;

	/**
	 * Builds the emulator once per JVM. Later calls return while the MIDlet runs, or restart it
	 * after a quit.
	 */
	static synchronized void start() throws Exception {
		if (MIDlet1.canvas != null) return;
		if (emulator != null) {
			// a restart after quit: the phone keeps its files
			emulator.initMIDlet(true);
			until(() -> MIDlet1.canvas != null && state() == 0 && pager() != null && pager().isIdle());
			return;
		}
		// Each JVM starts from an empty phone file system that has only drives a and 4.
		deleteTree(FS);
		new File(FS, "a").mkdirs();
		new File(FS, "4").mkdirs();
		// fonts of the phone: one in the JAD's fontpath, one named by fontlist.dat
		put("a:\\fonts\\SMALL.FNT", java.nio.file.Files.readAllBytes(new File("../res/sans8.fnt").toPath()));
		put("a:\\F\\BIG.FNT", java.nio.file.Files.readAllBytes(new File("../res/sans16.fnt").toPath()));
		put("a:\\fontlist.dat", "a:\\F\\BIG.FNT\r\n".getBytes());
		// These properties must be set before the MIDlet starts, because its file root and OS
		// version come from them.
		System.setProperty("com.siemens.mp.io.File.root", FS.getPath());
		System.setProperty("com.siemens.OSVersion", "56");
		// Headless keeps its emulator and context private. Reflection takes them so the display
		// component can be replaced by WindowDisplay before the MIDlet starts.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Headless headless = new Headless();
		emulator = (Common) f.get(headless);
		f = Headless.class.getDeclaredField("context");
		f.setAccessible(true);
		Object context = f.get(headless);
		f = context.getClass().getDeclaredField("displayComponent");
		f.setAccessible(true);
		f.set(context, new WindowDisplay());
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--propertiesjad", "../siemens/003.jad", "--appclassloader", "system", "unnamed.MIDlet1" })),
				new DeviceEntry("Siemens", null, "siemens/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// Ready means reading state 0 with an idle pager.
		until(() -> MIDlet1.canvas != null && state() == 0 && pager() != null && pager().isIdle());
	}

	// paints the Canvas as MicroEmulator's window does, with its display image locked
	static final class WindowDisplay extends org.microemu.app.ui.noui.NoUiDisplayComponent {
		public void repaintRequest(int x, int y, int w, int h) {
			Object screen = getDisplayImage();
			// Painting holds the display image's lock. While there is no image yet, it locks this
			// component instead.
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
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + state() + " at " + ReaderCanvas.currentPath);
			// Polls every 50 ms. On timeout the error names the state and the book path.
			Thread.sleep(50);
		}
	}

	/**
	 * Reads a private ReaderCanvas field from the running canvas. Static fields are read the same
	 * way.
	 */
	static Object get(String name) throws Exception {
		Field f = ReaderCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(MIDlet1.canvas);
	}

	static int state() throws Exception {
		return ((Integer) get("state")).intValue();
	}

	static TextPager pager() throws Exception {
		return (TextPager) get("pager");
	}

	// presses a key (page keys further apart than the key repeat time) and waits until the worker took it
	static void key(int code) throws Exception {
		// Page keys wait 550 ms and others 100 ms, so two presses are never taken as a held key.
		Thread.sleep(code == UP || code == DOWN || code == '0' || code == '8' ? 550 : 100);
		MIDlet1.canvas.keyPressed(code);
		// pendingCommand drops back to 0 once the worker has taken the key.
		until(() -> ((Byte) get("pendingCommand")).byteValue() == 0);
	}

	// moves the menu cursor to row and selects it
	static void choose(int row) throws Exception {
		until(() -> state() == 3);
		// The row in the whole list is scrollOffset plus the cursor row. The cursor moves one row
		// per key.
		while (ReaderCanvas.scrollOffset + ReaderCanvas.selectedRow != row)
			key(ReaderCanvas.scrollOffset + ReaderCanvas.selectedRow < row ? DOWN : UP);
		key(MENU);
	}

	// answers the form on screen: fills its first field (and the second, if given), then OK or Cancel
	static void form(String text, String second, boolean ok) throws Exception {
		until(() -> javax.microedition.lcdui.Display.getDisplay(MIDlet1.instance).getCurrent() instanceof javax.microedition.lcdui.Form);
		if (text != null) ReaderCanvas.inputField.setString(text);
		if (second != null) ReaderCanvas.nameField.setString(second);
		// Only the command type matters here: OK answers the form and CANCEL dismisses it. The
		// label is left empty.
		MIDlet1.canvas.commandAction(new javax.microedition.lcdui.Command("", ok ? javax.microedition.lcdui.Command.OK : javax.microedition.lcdui.Command.CANCEL, 1), null);
	}

	// opens a book by name through Files / Open file
	static void open(String path) throws Exception {
		// Opens the main menu, then chooses row 0 twice (Files, then Open file).
		key(MENU);
		choose(0);
		choose(0);
		form(path, null, true);
		until(() -> ReaderCanvas.currentPath.equals(path));
		reading();
	}

	static void put(String path, byte[] data) throws Exception {
		// "a:\NAV\NAV.TCR" becomes "a/\NAV\NAV.TCR", then "a//NAV/NAV.TCR", then "a/NAV/NAV.TCR"
		// under FS.
		File f = new File(FS, path.replace(':', '/').replace('\\', '/').replace("//", "/"));
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), data);
	}

	static File file(String path) {
		return new File(FS, path.replace(':', '/').replace('\\', '/').replace("//", "/"));
	}

	// bytes the phone's files take, and what the phone reports free
	static long used() {
		return used(FS);
	}

	static long used(File f) {
		File[] c = f.listFiles();
		// listFiles is null for a file, which counts its length. A directory counts only what it
		// holds.
		long n = c == null ? f.length() : 0;
		for (int i = 0; c != null && i < c.length; i++) n += used(c[i]);
		return n;
	}

	static int free() {
		return FileBuffer.freeSpace();
	}

	// a book of numbered words, a line break every 8 words
	static byte[] book(String word, int words) {
		StringBuffer b = new StringBuffer();
		// Every eighth word ends with CR LF and the rest with a space. For example, book("w", 9)
		// gives "w1 … w8\r\nw9 ".
		for (int i = 1; i <= words; i++) b.append(word).append(i).append(i % 8 == 0 ? "\r\n" : " ");
		return b.toString().getBytes();
	}

	// the text of the page on screen, read back from the document between bytePos and pageOffset
	static String page() throws Exception {
		byte[] b = new byte[ReaderCanvas.pageOffset - ReaderCanvas.bytePos];
		// The document is locked between the seek and the read so no other reader moves the
		// position in between.
		synchronized (ReaderCanvas.document) {
			ReaderCanvas.document.seek(ReaderCanvas.bytePos);
			ReaderCanvas.document.readBytes(b, 0, b.length);
		}
		return new String(b);
	}

	// waits until a page is shown and laid out
	static void reading() throws Exception {
		until(() -> state() == 0 && ((Byte) get("pendingCommand")).byteValue() == 0 && pager().isIdle());
		// The extra 200 ms lets the laid-out page reach the screen.
		Thread.sleep(200);
	}

	// the pager's image of the page now shown (the pager may be laying out the next one already)
	static BufferedImage shownPage() throws Exception {
		TextPager p = pager();
		int i = 0;
		while (p.slotStart[i] != ReaderCanvas.bytePos) i++;
		return (BufferedImage) ((J2SEMutableImage) p.pageImages[i]).getImage();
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
		// Children are deleted first, because File.delete does not remove a directory that still
		// has entries.
		for (int i = 0; c != null && i < c.length; i++) deleteTree(c[i]);
		f.delete();
	}
}
