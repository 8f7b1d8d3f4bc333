/*
 * Checks that Back stops three kinds of long work: building the index of a large compressed book,
 * a text search, and an HTTP download. Each test drives the phone through keys and forms, polls
 * shared static reader state until the work is under way, cancels it, then checks that the reader
 * is back to reading with nothing half-written left behind.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

// Back during a long open, search or download stops it
public class CancelTest {

	/**
	 * The book is written once and reused by later tests, but its index file is deleted every time
	 * so each open has to rebuild it.
	 */
	static void bigTcr() throws Exception {
		Phone.start();
		if (!Phone.file("a:\\C\\BIG.TCR").exists()) TcrTestData.writeLong(Phone.file("a:\\C\\BIG.TCR"));
		Phone.file("a:\\C\\BIG_TCR.idy").delete();
	}

	@Test
	public void openWhileIndexing() throws Exception {
		bigTcr();
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(0);
		ByteSource old = ReaderCanvas.document;
		Phone.form("a:\\C\\BIG.TCR", null, true);
		// Back once the index is being built
		long end = System.currentTimeMillis() + 20000;
		// Polls every millisecond, for at most 20 seconds, until the new compressed document has
		// replaced the old one and reports a non-negative progress, meaning its index build has
		// begun.
		while (!(ReaderCanvas.document != old && ReaderCanvas.document instanceof CompressedSource && ReaderCanvas.document.getProgress() >= 0)
				&& System.currentTimeMillis() < end) Thread.sleep(1);
		MIDlet1.canvas.keyPressed(Phone.BACK);
		Phone.until(() -> ReaderCanvas.currentPath.equals("resource:res/nofile.txt"));
		Phone.reading();
		// looking for the index made an empty file; the cancelled build wrote nothing into it
		assertEquals(0, Phone.file("a:\\C\\BIG_TCR.idy").length());
	}

	@Test
	public void search() throws Exception {
		bigTcr();
		Phone.open("a:\\C\\BIG.TCR");
		// The reading position before the search; a cancelled search must leave it unchanged.
		int at = ReaderCanvas.bytePos;
		Phone.key('4');
		Phone.form("NOWHERE", null, true);
		Phone.until(() -> Phone.state() == 13);
		Phone.key(Phone.BACK);
		Phone.reading();
		assertEquals(at, ReaderCanvas.bytePos);
		assertTrue(TextPager.progressPercent < 30);
	}

	// a page asked for while the index is rebuilt after a search is still drawn
	@Test
	public void pageAskedAfterSearch() throws Exception {
		bigTcr();
		Phone.open("a:\\C\\BIG.TCR");
		TextPager pager = Phone.pager();
		pager.search("CODE7 ", 0);
		Phone.until(() -> pager.searchText == null);
		pager.nextPage(7 * 50);
		Phone.until(() -> pager.isIdle());
		assertEquals(7 * 50, pager.slotStart[pager.slotIndex]);
	}

	@Test
	public void download() throws Exception {
		Phone.start();
		// a server that sends a 100000-byte answer slowly
		final ServerSocket server = new ServerSocket(0);
		// Reads the request once, then sends 1000 blocks of 100 bytes with a 20 ms pause after
		// each, so the transfer takes about 20 seconds and Back arrives mid-way.
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getInputStream().read(new byte[1000]);
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
				for (int i = 0; i < 1000; i++) {
					out.write(new byte[100]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(1);
		Phone.form("127.0.0.1:" + server.getLocalPort() + "/slow", "0", true);
		Phone.until(() -> ReaderCanvas.optionGroup != null);
		ReaderCanvas.optionGroup.setSelectedIndex(0, true);
		Phone.form("a:\\SLOW.TXT", null, true);
		Phone.until(() -> TextPager.loadedBytes > 0);
		Phone.key(Phone.BACK);
		Phone.until(() -> ReaderCanvas.currentPath.equals("resource:res/bderror.txt"));
		Phone.reading();
		// With the raw option on, Loader ends the cancelled download with result 2 and deletes the
		// partial file.
		assertFalse(Phone.file("a:\\SLOW.TXT").exists());
		server.close();
	}
}
