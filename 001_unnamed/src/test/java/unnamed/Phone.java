package unnamed;

import phonestore.PhoneStore;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Runs MIDlet1 once per test JVM in MicroEmulator without a window (as org.microemu.app.Headless
// does, with the record stores of PhoneStore, MIDlet classes on the test class loader so the tests
// see its statics), and acts as its user.
final class Phone {
	static final int MENU = -6, BACK = -7, UP = -1, DOWN = -2, SELECT = '5';

	static synchronized void start() throws Exception {
		// Synchronized with a null check, so test classes in one JVM share a single MIDlet start.
		if (MIDlet1.canvas == null) {
			// Headless keeps its emulator in a private field; reflection reaches it to set things
			// up without a window.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common emulator = (Common) f.get(new Headless());
			// The system class loader makes the MIDlet's statics the same ones the tests read.
			emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.MIDlet1" })),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			// A new temporary folder per JVM, so runs never share stores.
			System.setProperty("phonestore.dir", java.nio.file.Files.createTempDirectory("rms").toString());
			emulator.setRecordStoreManager(new PhoneStore());
			emulator.initMIDlet(true);
			// Ready once the first page is laid out.
			until(() -> MIDlet1.canvas != null && state() == 0 && ReaderCanvas.pageEnd > 0);
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	// Exit from the main menu, then a new start of the MIDlet (as MicroEmulator's launcher starts
	// it); waits for the first page
	static void restart(Runnable meanwhile) throws Exception {
		// Row 5 of the main menu exits.
		menu(0, 5);
		until(() -> MIDlet1.instance == null);
		meanwhile.run();
		((Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		until(() -> MIDlet1.canvas != null && state() == 0 && ReaderCanvas.pageEnd > 0);
	}

	// waits up to 20 s for check to hold
	static void until(Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			// The failure names state, step, path and offset, showing where the MIDlet stopped.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + state() + "." + step() + ", " + ReaderCanvas.currentPath + " at " + ReaderCanvas.pageOffset);
			Thread.sleep(50);
		}
	}

	static Object get(Object owner, String name) throws Exception {
		// Fields are looked up on ReaderCanvas, so owner must be a ReaderCanvas, or null for a
		// static field.
		Field f = ReaderCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int state() throws Exception {
		return ((Integer) get(MIDlet1.canvas, "screenState")).intValue();
	}

	static int step() throws Exception {
		return ((Integer) get(MIDlet1.canvas, "stateStep")).intValue();
	}

	static TextPager pager() throws Exception {
		return (TextPager) get(MIDlet1.canvas, "pager");
	}

	// presses a key and waits until the canvas has taken it
	static void key(int code) throws Exception {
		// Waits before the key, not after, so two calls are always a full gap apart.
		Thread.sleep(REPEAT_GAP);
		ReaderCanvas canvas = MIDlet1.canvas;
		canvas.keyPressed(code);
		// keyAction back at 0 means the canvas has handled the key.
		until(() -> ((Byte) get(canvas, "keyAction")).byteValue() == 0);
	}

	// keys further apart than ReaderCanvas.REPEAT_MS, so page keys do not speed up
	static final int REPEAT_GAP = 550;

	// presses a key in reading mode and waits until the page it asks for is shown
	static void read(int code) throws Exception {
		key(code);
		reading();
	}

	static void reading() throws Exception {
		until(() -> state() == 0 && ((Byte) get(MIDlet1.canvas, "keyAction")).byteValue() == 0);
	}

	// main menu, then the row of the chosen menu (stateStep) that holds item
	static void menu(int step, int row) throws Exception {
		// MENU only from outside the menus; inside them it would do something else.
		if (state() != 3) key(MENU);
		until(() -> state() == 3 && step() == 0);
		// Step 1 opens from main menu row 0, step 2 from row 1.
		if (step == 1) choose(0);
		if (step == 2) choose(1);
		until(() -> step() == step);
		if (row >= 0) choose(row);
	}

	// moves the menu cursor to row and selects it
	static void choose(int row) throws Exception {
		while (ReaderCanvas.scrollOffset + ReaderCanvas.cursorIndex != row) key(DOWN);
		key(SELECT);
	}

	// opens a file of the record store (or archive member) from the file list
	static void open(String name) throws Exception {
		pick(name);
		until(() -> state() == 0 && ReaderCanvas.currentPath.endsWith(name) && ReaderCanvas.pageEnd > 0);
	}

	// chooses name in the file list
	static void pick(String name) throws Exception {
		menu(1, -1);
		// A first row "\.." means an archive is listed; its row 4 leaves it.
		if (row(name) < 0 && "\\..".equals(UiHelper.fileNames[0])) choose(4);		// leave an archive
		until(() -> row(name) >= 0);
		choose(row(name));
	}

	// the file list's row of name, or -1
	static int row(String name) {
		// File rows come after 4 menu rows.
		for (int i = 0; i < UiHelper.fileCount; i++) if (UiHelper.fileNames[i].equals(name)) return i + 4;
		return -1;
	}

	// answers the form on screen: fills the first text field and presses OK (or Cancel)
	static void form(String text, boolean ok) throws Exception {
		until(() -> javax.microedition.lcdui.Display.getDisplay(MIDlet1.instance).getCurrent() instanceof javax.microedition.lcdui.Form);
		if (text != null) ReaderCanvas.inputField.setString(text);
		// A new Command of type OK or CANCEL stands for the form's button.
		MIDlet1.canvas.commandAction(new javax.microedition.lcdui.Command("", ok ? javax.microedition.lcdui.Command.OK : javax.microedition.lcdui.Command.CANCEL, 1), null);
	}

	// the command of the form on screen labelled label, as the phone's menu offers it
	static javax.microedition.lcdui.Command command(String label) throws Exception {
		javax.microedition.lcdui.Displayable form = javax.microedition.lcdui.Display.getDisplay(MIDlet1.instance).getCurrent();
		// Displayable declares getCommands without public access, hence reflection.
		java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (java.util.Vector) m.invoke(form)) {
			if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) return (javax.microedition.lcdui.Command) c;
		}
		return null;
	}

	// back to reading: cancels a form, leaves the menus
	static void home() throws Exception {
		if (javax.microedition.lcdui.Display.getDisplay(MIDlet1.instance).getCurrent() instanceof javax.microedition.lcdui.Form) form(null, false);
		// At most 4 BACKs, enough to leave nested menus.
		for (int i = 0; i < 4 && state() == 3; i++) key(BACK);
		reading();
	}

	static void put(String name, byte[] data) throws Exception {
		RecordStoreFile f = RecordStoreFile.openFile(name);
		f.write(data, 0, data.length);
		f.close();
	}

	static byte[] load(String name) {
		RecordStoreFile f = RecordStoreFile.openFile(name);
		// Reads the whole file in one call.
		byte[] data = new byte[f.size];
		f.readBytes(data, 0, f.size);
		f.close();
		return data;
	}

	// a book of distinct words, no sentence ends, a line break every 8 words
	static byte[] book(int words) {
		StringBuffer b = new StringBuffer();
		// book(9) gives "word1 ... word8\r\nword9 ".
		for (int i = 1; i <= words; i++) b.append("word").append(i).append(i % 8 == 0 ? "\r\n" : " ");
		return b.toString().getBytes();
	}

	// the first word of text at or after offset is what the screen's first line starts with
	static void showsWordAt(byte[] text, int offset) throws Exception {
		while (text[offset] <= ' ') offset++;
		// Skips spaces and line breaks to the first word at offset.
		int end = offset;
		while (end < text.length && text[end] > ' ') end++;
		String word = new String(text, offset, end - offset);
		FontBase font = pager().font;
		// Each margin is 1 pixel; status mode 1 puts the bar above the text.
		int left = ReaderCanvas.leftMargin ? 1 : 0, top = (ReaderCanvas.topMargin ? 1 : 0) + (ReaderCanvas.statusMode == 1 ? ReaderCanvas.barHeight + 1 : 0);
		int w = font.stringWidth(word) + 2 * left, h = font.lineHeight;
		if (!java.util.Arrays.equals(drawn(font, word, left, top, w, h), screen(0, top, w, h))) throw new AssertionError("screen does not start with " + word);
	}

	// the pixels the screen shows (ReaderCanvas paints its back buffer)
	static int[] screen(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		// Holds the back buffer's lock so painting cannot change it during the read.
		synchronized (ReaderCanvas.bufferImage) {
			ReaderCanvas.bufferImage.getRGB(rgb, 0, w, x, y, w, h);
		}
		return rgb;
	}

	// text drawn at (x, y) with font on a page of the screen's size, read back like screen(0, y, w, h)
	static int[] drawn(FontBase font, String text, int x, int y, int w, int h) {
		Image img = Image.createImage(ReaderCanvas.bufferImage.getWidth(), ReaderCanvas.bufferImage.getHeight());
		// Fills the image as a page is filled, so only the text differs.
		UiHelper.fillGray(img, img.getGraphics(), UiHelper.getForegroundGray());
		font.drawBytes(img.getGraphics(), x, y, text.getBytes(), 0, text.length(), false);
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, y, w, h);
		return rgb;
	}

	static int dark(int[] rgb) {
		int n = 0;
		// Counts pixels whose low (blue) byte is under 128.
		for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xFF) < 128) n++;
		return n;
	}
}
