package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Settings, help, exit and the next start.
public class SettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		// One book shared by all tests here.
		Phone.put("SET.TXT", Phone.book(2000));
	}

	@Before
	public void home() throws Exception {
		// Each test starts from the main screen.
		Phone.home();
	}

	@Test
	public void settingsAndPlaceKeptForNextStart() throws Exception {
		Phone.open("SET.TXT");
		Phone.read(Phone.DOWN);
		int page = ReaderCanvas.pageOffset;
		Phone.menu(2, 0);
		Phone.choose(3);			// font: the first system font
		Phone.choose(1);
		Phone.choose(0);			// text format: join lines off
		Phone.key(Phone.BACK);
		Phone.choose(2);
		Phone.choose(1);
		Phone.choose(1);			// layout: status bar bottom, off, top
		Phone.choose(4);			// invert
		Phone.key(Phone.BACK);
		Phone.choose(3);
		Phone.choose(1);			// code page 2
		Phone.choose(5);			// backlight off
		Phone.choose(6);			// auto-off 10 -> 15 minutes
		Phone.choose(7);			// reminder 30 -> 40 minutes
		Phone.home();
		// Changing settings keeps the reading place.
		assertEquals(page, ReaderCanvas.pageOffset);
		assertEquals(UiHelper.fontIds[0], ((TextPager) Phone.get(MIDlet1.canvas, "pager")).font.fontId);

		// A restart that keeps the record stores must bring back the book, place and every
		// setting.
		Phone.restart(() -> { });
		assertEquals("SET.TXT", ReaderCanvas.currentPath);
		assertEquals(page, ReaderCanvas.pageOffset);
		assertEquals(UiHelper.fontIds[0], Phone.get(null, "fontId"));
		assertFalse(ReaderCanvas.joinLines);
		assertEquals(1, ReaderCanvas.statusMode);
		assertTrue(ReaderCanvas.invertColors);
		assertEquals(Byte.valueOf((byte) 1), Phone.get(null, "codePage"));
		assertEquals(Boolean.FALSE, Phone.get(null, "backlightOn"));
		assertEquals(15, ReaderCanvas.autoOffMinutes);
		assertEquals(40, ReaderCanvas.reminderMinutes);
		assertEquals(1, ((TextPager) Phone.get(MIDlet1.canvas, "pager")).font.tableIndex);
		// Dropping options.dat at the restart gives later tests the defaults.
		Phone.restart(() -> RecordStoreFile.delete("options.dat", false));		// defaults for the other tests
	}

	@Test
	public void autoOffEndsReaderWithPlaceSaved() throws Exception {
		Phone.open("SET.TXT");
		Phone.read(Phone.DOWN);
		int page = ReaderCanvas.pageOffset;
		// auto-off minutes without keys: the warning, 10 s later the reader ends
		ReaderCanvas.lastActivity -= ReaderCanvas.autoOffMinutes * 60000L + 11000;
		Phone.until(() -> MIDlet1.instance == null);
		// Reset so that the restarted reader is not ended at once.
		ReaderCanvas.lastActivity = System.currentTimeMillis();
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.until(() -> MIDlet1.canvas != null && Phone.state() == 0 && ReaderCanvas.pageEnd > 0);
		assertEquals("SET.TXT", ReaderCanvas.currentPath);
		assertEquals(page, ReaderCanvas.pageOffset);
	}

	@Test
	public void helpThenExitThenCrashFlagAtNextStart() throws Exception {
		Phone.menu(0, 3);
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.currentPath.equals("resource:res/rmhelp.txt"));
		// a run killed after its start (the flag it made, then a new phone JVM with the record stores
		// of the folder) leaves the crash flag: the next start beeps and opens no book
		Phone.restart(() -> {
			assertFalse(RecordStoreFile.crashFlagExists());
			((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).setRecordStoreManager(new phonestore.PhoneStore());
		});
		assertEquals("resource:res/nofile.txt", ReaderCanvas.currentPath);
		// 5 is the small system font, the default.
		assertEquals(Integer.valueOf(5), Phone.get(null, "fontId"));
		Phone.restart(() -> { });
		// The flag is cleared once a start has run.
		assertEquals(Boolean.FALSE, Phone.get(MIDlet1.canvas, "firstRun"));
	}
}
