/*
 * Runs the download and web-search flows end to end against a local HTTP server started once for
 * the class. Each test fills the URL and file-name forms, waits until the reader shows the result,
 * then checks the saved bytes: a page stripped to text with header lines, a raw copy, a refused
 * connection, a low-space refusal and a search listing.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

// downloads and the web search, served by the search-site stand-in on 127.0.0.1, which the phone
// reaches as its HTTP proxy (the placeholder hosts then lead there)
public class DownloadTest {
	/**
	 * Holds tag pairs, one "&nbsp;" and a plain URL, so one saved page shows tag stripping, entity
	 * removal and link detection at once.
	 */
	static final byte[] PAGE = "<html><p>Tale&nbsp;of a reader</p>\r\nmore: http://books.example/books/TWO.TXT\r\n</html>\r\n".getBytes();

	@BeforeClass
	public static void site() throws Exception {
		File folder = new File("target/site");
		folder.mkdirs();
		Files.write(new File(folder, "ONE.HTM").toPath(), PAGE);
		Files.write(new File(folder, "TWO.TXT").toPath(), Phone.book("two", 200));
		// A socket on port 0 yields a free port number; it is closed at once so the server thread
		// can bind the same port.
		ServerSocket probe = new ServerSocket(0);
		final String port = String.valueOf(probe.getLocalPort());
		probe.close();
		Thread t = new Thread(() -> {
			try {
				searchsite.SearchSite.main(new String[] { port, folder.getPath() });
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// With these set, every plain http request goes to the local server, so the hosts in the
		// test URLs never need to resolve.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	// Files / Download URL: the URL with its start offset, then the file name with the raw option
	static void download(String url, String offset, String name, boolean raw) throws Exception {
		Phone.start();
		Phone.file("a:\\DL").mkdirs();
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(1);
		Phone.form(url, offset, true);
		Phone.until(() -> ReaderCanvas.optionGroup != null);
		ReaderCanvas.optionGroup.setSelectedIndex(0, raw);
		Phone.form(name, null, true);
	}

	static String text(String path) throws Exception {
		return new String(Files.readAllBytes(Phone.file(path).toPath()));
	}

	@Test
	public void pageWithResumeThenLinksOffered() throws Exception {
		download("http://books.example/books/ONE.HTM", "6", "a:\\DL\\ONE.TXT", false);
		Phone.until(() -> ReaderCanvas.currentPath.equals("a:\\DL\\ONE.TXT"));
		Phone.reading();
		// Worked trace: "<html>" is exactly the 6 bytes before the resume offset; "<p>", "</p>"
		// and "</html>" each leave one space and "&nbsp;" vanishes, giving " Taleof a reader
		// \r\nmore: ...\r\n \r\n".
		String got = text("a:\\DL\\ONE.TXT");
		assertTrue(got.startsWith(AppUi.resourceStrings[71] + "http://books.example/books/ONE.HTM!6\r\n"));
		assertTrue(got.contains(AppUi.resourceStrings[100] + "6\r\n"));
		// from byte 6 on, tags dropped ('>' left as a space) and "&nbsp;" removed
		assertTrue(got, got.endsWith(" Taleof a reader \r\nmore: http://books.example/books/TWO.TXT\r\n \r\n"));
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(1);
		Phone.until(() -> ReaderCanvas.nameField != null);
		// the page's URLs become commands; the first one, with its offset, fills the form
		assertEquals("books.example/books/ONE.HTM", ReaderCanvas.inputField.getString());
		assertEquals("6", ReaderCanvas.nameField.getString());
		java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		String labels = "";
		for (Object c : (java.util.Vector) commands.invoke(javax.microedition.lcdui.Display.getDisplay(MIDlet1.instance).getCurrent()))
			labels += ((javax.microedition.lcdui.Command) c).getLabel() + " ";
		assertTrue(labels, labels.contains("books.example/books/TWO.TXT "));
		Phone.form(null, null, false);
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}

	@Test
	public void rawThenOpens() throws Exception {
		download("books.example/books/TWO.TXT", "0", "a:\\DL\\TWO.TXT", true);
		Phone.until(() -> ReaderCanvas.currentPath.equals("a:\\DL\\TWO.TXT"));
		Phone.reading();
		assertArrayEquals(Phone.book("two", 200), Files.readAllBytes(Phone.file("a:\\DL\\TWO.TXT").toPath()));
		assertTrue(Phone.page().startsWith("two1 two2"));
	}

	// an https address is fetched as given; the saved page names it (this one is refused)
	@Test
	public void httpsAddressKept() throws Exception {
		// Port 1 refuses the connection; the header line was already written and a failed page is
		// kept, so the file exists and starts with it.
		download("https://127.0.0.1:1/books/TWO.TXT", "0", "a:\\DL\\SAFE.TXT", false);
		Phone.until(() -> ReaderCanvas.currentPath.equals("a:\\DL\\SAFE.TXT"));
		Phone.reading();
		assertTrue(text("a:\\DL\\SAFE.TXT").startsWith(AppUi.resourceStrings[71] + "https://127.0.0.1:1/books/TWO.TXT!0"));
	}

	@Test
	public void noSpaceRefused() throws Exception {
		Phone.start();
		// Leaves less free space than Loader's 5000-byte margin plus the book's length, so the raw
		// download is refused before any body is read, result becomes 1 and the file is deleted.
		System.setProperty("com.siemens.mp.io.File.space", String.valueOf(Phone.used() + 4000));
		try {
			download("books.example/books/TWO.TXT", "0", "a:\\DL\\FULL.TXT", true);
			Phone.until(() -> ReaderCanvas.currentPath.equals("resource:res/nospace.txt"));
			Phone.reading();
		} finally {
			System.clearProperty("com.siemens.mp.io.File.space");
		}
		assertFalse(Phone.file("a:\\DL\\FULL.TXT").exists());
	}

	@Test
	public void webSearch() throws Exception {
		Phone.start();
		Phone.key(Phone.MENU);
		Phone.choose(0);
		Phone.choose(2);
		Phone.form("reader", null, true);
		Phone.until(() -> ReaderCanvas.currentPath.equals("search.txt"));
		Phone.reading();
		String got = text("a:\\search.txt");
		assertTrue(got.contains("ONE.HTM"));
		// Checks "TWO.TXT (" rather than the bare name, since the text of ONE.HTM itself mentions
		// TWO.TXT.
		assertFalse(got.contains("TWO.TXT ("));
	}
}
