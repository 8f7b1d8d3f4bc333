/*
 * Runs URL downloads and the online search against SearchSite serving target/site on a free local
 * port. The download helper fills the two forms in order: address and resume offset, then file
 * name and the raw choice. Tests that shrink PhoneStore.room or set the proxy properties put them
 * back, and stop does so again for every test class run after this one.
 */
package unnamed;

import phonestore.PhoneStore;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Downloads by URL and the online book search, from the search-site stand-in on 127.0.0.1.
public class DownloadTest {
	static String host;
	static final String PAGE = "<html><body><b>Hello</b> dear&nbsp;reader, see http://127.0.0.1/books/more.txt now</body></html>";
	static byte[] zip;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		File folder = new File("target/site");
		folder.mkdirs();
		zip = Books.zip(new String[] { "in.txt" }, new byte[][] { Phone.book(50) }, new boolean[] { true });
		write(new File(folder, "page.html"), PAGE.getBytes());
		write(new File(folder, "books.zip"), zip);
		write(new File(folder, "big.txt"), Phone.book(20000));
		write(new File(folder, "novel.txt"), "a tale of word12 and more".getBytes());
		// Port 0 makes the system pick a free port; the socket is closed again so SearchSite can
		// bind that port.
		ServerSocket s = new ServerSocket(0);
		host = "127.0.0.1:" + s.getLocalPort();
		s.close();
		Thread t = new Thread(() -> {
			try {
				searchsite.SearchSite.main(new String[] { host.substring(10), "target/site" });
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// Gives the server thread time to start listening before the first test connects.
		Thread.sleep(300);
	}

	@Before
	public void home() throws Exception {
		Phone.home();
	}

	@AfterClass
	public static void stop() {
		PhoneStore.room = 2000000;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	// file list row 1: URL and resume offset, then the file name and the raw option
	static void download(String url, String offset, String name, boolean raw) throws Exception {
		Phone.menu(1, 1);
		Phone.until(() -> ReaderCanvas.numberField != null && ReaderCanvas.inputField != null);
		// The offset is typed before the address because form fills only inputField.
		ReaderCanvas.numberField.setString(offset);
		Phone.form(url, true);
		Phone.until(() -> ReaderCanvas.choiceGroup != null);
		ChoiceGroup options = ReaderCanvas.choiceGroup;
		// Choice 0 is the raw option: true keeps the bytes as they are sent; false turns the page
		// into text.
		options.setSelectedIndex(0, raw);
		// A null name leaves the name the MIDlet proposed from the address, here page.txt or
		// books.zip.
		Phone.form(name, true);
	}

	@Test
	public void pageModeThenResumeThenUrlOffered() throws Exception {
		download(host + "/books/page.html", "0", null, false);
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.currentPath.equals("page.txt"));
		String text = new String(Phone.load("PAGE.TXT"));
		// A page download starts with a header naming the address with its offset after "!", then
		// the page's length between strings 72 and 73.
		assertTrue(text, text.startsWith(UiHelper.strings[71] + "http://" + host + "/books/page.html!0\r\n\r\n\r\n" + UiHelper.strings[72] + PAGE.length() + UiHelper.strings[73]));
		// The tags are dropped and "&nbsp;" leaves nothing, so "dear&nbsp;reader" becomes
		// "dearreader".
		assertTrue(text, text.endsWith("-------------------------\r\n\r\n\r\n   Hello  dearreader, see http://127.0.0.1/books/more.txt now  "));
		// the URL on the page is offered in the download form
		Phone.menu(1, 1);
		Phone.until(() -> ReaderCanvas.inputField != null);
		assertEquals(host + "/books/page.html", ReaderCanvas.inputField.getString());
		// Choosing the command labelled with the address found on the page puts that address into
		// the field.
		MIDlet1.canvas.commandAction(Phone.command("127.0.0.1/books/more.txt"), null);
		assertEquals("127.0.0.1/books/more.txt", ReaderCanvas.inputField.getString());
		Phone.home();

		download(host + "/books/page.html", "20", "resumed", false);
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.currentPath.equals("resumed.txt"));
		text = new String(Phone.load("RESUMED.TXT"));
		assertTrue(text, text.indexOf(UiHelper.strings[100] + "20\r\n") > 0);
		// Offset 20 skips "<html><body><b>Hello" (6 + 6 + 3 + 5 characters), so this copy ends
		// without "Hello".
		assertTrue(text, text.endsWith("-\r\n\r\n\r\n  dearreader, see http://127.0.0.1/books/more.txt now  "));
	}

	@Test
	public void secureAddressKeptAsGiven() throws Exception {
		// no TLS server here (a closed port), so the download fails, but its page names the address as given
		ServerSocket s = new ServerSocket(0);
		// The socket is closed before the download, so nothing listens on this port.
		String url = "https://127.0.0.1:" + s.getLocalPort() + "/books/novel.txt";
		s.close();
		download(url, "0", "secure", false);
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.currentPath.equals("secure.txt"));
		String text = new String(Phone.load("SECURE.TXT"));
		assertTrue(text, text.startsWith(UiHelper.strings[71] + url + "!0\r\n"));
	}

	@Test
	public void nameFromAddressWithoutSlash() throws Exception {
		Phone.menu(1, 1);
		Phone.until(() -> ReaderCanvas.inputField != null);
		Phone.form("tale.txt", true);
		Phone.until(() -> ReaderCanvas.choiceGroup != null);
		// An address with no slash becomes the proposed file name as it stands.
		assertEquals("tale.txt", ReaderCanvas.inputField.getString());
	}

	@Test
	public void rawZipOpensInFileList() throws Exception {
		download(host + "/books/books.zip", "0", null, true);
		// Two rows: "\.." and the one member, in.txt.
		Phone.until(() -> Phone.state() == 3 && "books.zip".equals(UiHelper.rootPath) && UiHelper.fileCount == 2);
		assertArrayEquals(zip, Phone.load("BOOKS.ZIP"));
		assertEquals("in.txt", UiHelper.fileNames[1]);
		// Row 4 is "\..", which leaves the archive.
		Phone.choose(4);
		Phone.until(() -> ".".equals(UiHelper.rootPath));
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}

	@Test
	public void refusedWhenSpaceIsShort() throws Exception {
		// Room goes down by the current free space less 100000, so about 100000 bytes stay free;
		// 20000 words of at least 6 bytes each need 120000 or more.
		PhoneStore.room = RecordStoreFile.probeFreeSpace() > 0 ? 2000000 - RecordStoreFile.probeFreeSpace() + 100000 : 0;
		download(host + "/books/big.txt", "0", "big.txt", true);
		// A raw download that would not fit is refused before any file is written.
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.currentPath.equals("resource:res/nospace.txt"));
		assertFalse(RecordStoreFile.exists("BIG.TXT"));
		PhoneStore.room = 2000000;
	}

	// a page download that fills the phone stops with the out-of-space note, all that came before it kept
	@Test
	public void pageStopsWhenThePhoneIsFull() throws Exception {
		// Leaves about 40000 bytes free, less than big.txt needs.
		PhoneStore.room -= RecordStoreFile.probeFreeSpace() - 40000;
		download(host + "/books/big.txt", "0", "full", false);
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.currentPath.equals("full.txt"));
		PhoneStore.room = 2000000;
		String text = new String(Phone.load("FULL.TXT"));
		// The out-of-space note is written into the file, and no zero bytes come before it.
		assertTrue(text, text.indexOf(UiHelper.strings[74]) > 0 && text.indexOf(0) < 0);
	}

	@Test
	public void onlineSearchSavedAndOpened() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", host.substring(10));
		Phone.menu(1, 2);
		Phone.form("word12", true);
		Phone.until(() -> Phone.state() == 0 && ReaderCanvas.currentPath.equals("search.txt"));
		String text = new String(Phone.load("SEARCH.TXT"));
		// The saved results start with the search address, which carries the charset of string 107
		// and the typed word.
		assertTrue(text, text.startsWith(UiHelper.strings[71] + "http://books.example/cgi-bin/hax/search.cgi/rawsearch?charset=" + UiHelper.strings[107] + "&string=word12!0"));
		assertTrue(text, text.indexOf("http://books.example/books/novel.txt") > 0);
		// novel.txt holds word12 and page.html does not, so only novel.txt is listed as a match.
		assertTrue(text, text.indexOf("page.html") < 0);
		Phone.menu(1, 1);		// the download form offers the match
		assertNotNull(Phone.command("books.example/books/novel.txt"));
		Phone.home();
		// proxyPort stays set until stop.
		System.clearProperty("http.proxyHost");
	}
}
