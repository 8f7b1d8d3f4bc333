package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Help and Exit from the main menu, and the auto-off; the next start comes back to the book, its page and the settings
public class QuitTest {

	@Test
	public void helpThenQuitAndRestart() throws Exception {
		Phone.start();
		Phone.key(Phone.MENU);
		Phone.choose(3);
		Phone.until(() -> ReaderCanvas.currentPath.equals("resource:res/rmhelp.txt"));
		Phone.reading();
		Phone.put("a:\\Q\\LAST.TXT", Phone.book("last", 2000));
		Phone.open("a:\\Q\\LAST.TXT");
		Phone.key(Phone.DOWN);
		Phone.reading();
		int at = ReaderCanvas.bytePos;
		Phone.key(Phone.MENU);
		Phone.choose(1);
		Phone.choose(1);
		Phone.choose(5); // line spacing 1 -> 2
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		while (ReaderCanvas.selectedRow != 5) Phone.key(Phone.DOWN);
		// Calls keyPressed directly, because key() would wait on a canvas that is ending.
		MIDlet1.canvas.keyPressed(Phone.MENU);
		Phone.until(() -> MIDlet1.instance == null);
		// Cleared so that the 2 read after the restart can only come from the saved settings.
		ReaderCanvas.lineSpacing = 0;
		Phone.start();
		assertEquals("a:\\Q\\LAST.TXT", ReaderCanvas.currentPath);
		Phone.reading();
		assertEquals(2, ReaderCanvas.lineSpacing);
		assertEquals(at, ReaderCanvas.bytePos);
		// Restores the spacing and reopens help, so later tests in this JVM start as the others
		// do.
		ReaderCanvas.lineSpacing = 1;
		Phone.open("resource:res/rmhelp.txt");
	}

	@Test
	public void autoOffEndsReaderAndRestartKeepsPlace() throws Exception {
		Phone.start();
		Phone.put("a:\\Q\\IDLE.TXT", Phone.book("idle", 2000));
		Phone.open("a:\\Q\\IDLE.TXT");
		Phone.key(Phone.DOWN);
		Phone.reading();
		int at = ReaderCanvas.bytePos;
		// auto-off minutes without keys: the warning, 10 s later the reader ends
		ReaderCanvas.lastActivity -= ReaderCanvas.autoOffMinutes * 60000L + 11000;
		Phone.until(() -> MIDlet1.instance == null);
		// the next start begins with the statics of a new VM
		ReaderCanvas.lastActivity = System.currentTimeMillis();
		java.lang.reflect.Field pending = ReaderCanvas.class.getDeclaredField("quitPending");
		pending.setAccessible(true);
		// Cleared here, because a new VM would start with quitPending false.
		pending.set(null, false);
		Phone.start();
		assertEquals("a:\\Q\\IDLE.TXT", ReaderCanvas.currentPath);
		Phone.reading();
		assertEquals(at, ReaderCanvas.bytePos);
		Phone.open("resource:res/rmhelp.txt");
	}
}
