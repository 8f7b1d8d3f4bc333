package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

public class BrowserTest {

	static int row(String item) {
		// -1 when the item is not listed.
		return Arrays.asList(ReaderCanvas.listItems).indexOf(item);
	}

	// the Files menu at the root, as after a start with the help open
	static void rootList() throws Exception {
		Phone.key(Phone.MENU);
		// An empty folder opens the root list of recent books.
		AppUi.currentDir = "";
		Phone.choose(0);
		// Waits until rows beyond the first four, where files begin, are listed.
		Phone.until(() -> Phone.state() == 3 && ReaderCanvas.listItems.length > 4);
	}

	// opened books go to filelist.dat, which the root of the browser lists with the free space;
	// an archive lists its members, and parent entries climb the folders
	@Test
	public void filelistArchiveParentAndFreeSpace() throws Exception {
		Phone.start();
		Phone.put("a:\\B1\\ONE.TXT", Phone.book("one", 50));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("IN.TXT"));
		zip.write(Phone.book("in", 50));
		zip.close();
		Phone.put("a:\\B1\\BOX.ZIP", bytes.toByteArray());
		Phone.open("a:\\B1\\ONE.TXT");
		assertTrue(new String(java.nio.file.Files.readAllBytes(Phone.file("a:\\filelist.dat").toPath())).contains("A:\\B1\\ONE.TXT\r\n"));
		// Free space set to 3000 KB above what the files use, so the panel shows "3000Kb" or a
		// little less.
		System.setProperty("com.siemens.mp.io.File.space", String.valueOf(Phone.used() + 3000 * 1024));
		try {
			rootList();
			assertTrue(row("A:\\B1\\ONE.TXT") > 3);
			// free space panel: "3000Kb" or a little less, drawn in the list font on the panel's second line
			BaseFont font = ReaderCanvas.font;
			String label = (Phone.free() / 1024) + "Kb";
			// The label is centred in the panel at the right edge, 2 pixels in.
			int w = font.stringWidth(label), x = ReaderCanvas.screenWidth - 2 - ReaderCanvas.panelWidth / 2 - w / 2;
			Image img = Image.createImage(w, font.lineHeight);
			font.drawString(img.getGraphics(), 0, 0, label);
			// Compares the drawn label's pixels with the screen, one line below the first at y 6.
			assertArrayEquals(Phone.ink((java.awt.image.BufferedImage) ((J2SEMutableImage) img).getImage(), 0, 0, w, font.lineHeight), Phone.screen(x, 6 + font.lineHeight + 1, w, font.lineHeight));
		} finally {
			System.clearProperty("com.siemens.mp.io.File.space");
		}
		Phone.choose(0);
		// Opening the archive path lists its members as a folder.
		Phone.form("a:\\B1\\BOX.ZIP", null, true);
		Phone.until(() -> AppUi.currentDir.equals("a:\\B1\\BOX.ZIP") && row("IN.TXT") > 0);
		// The parent of an archive is the folder holding it, whose parent entry is row 4.
		Phone.choose(row("\\.."));
		Phone.until(() -> AppUi.currentDir.equals("a:\\B1\\") && row("\\..") == 4);
		Phone.choose(4);
		Phone.until(() -> AppUi.currentDir.equals("a:\\"));
		Phone.choose(4);
		// Climbing above the drive root ends at ".".
		Phone.until(() -> AppUi.currentDir.equals("."));
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}

	// delete a book from the list: it goes with its state file
	@Test
	public void deleteWithStateFile() throws Exception {
		Phone.start();
		Phone.put("a:\\B2\\GONE.TXT", Phone.book("gone", 50));
		Phone.open("a:\\B2\\GONE.TXT");
		// Opening the book made its state file.
		assertTrue(Phone.file("a:\\B2\\GONE_TXT.idx").exists());
		Phone.open("resource:res/rmhelp.txt");
		rootList();
		int row = row("A:\\B2\\GONE.TXT");
		while (ReaderCanvas.scrollOffset + ReaderCanvas.selectedRow != row) Phone.key(Phone.DOWN);
		// The key asks to delete the selected row; the form confirms.
		Phone.key('1');
		Phone.form(null, null, true);
		Phone.until(() -> !Phone.file("a:\\B2\\GONE.TXT").exists() && Phone.state() == 3 && row("A:\\B2\\GONE.TXT") < 0);
		assertFalse(Phone.file("a:\\B2\\GONE_TXT.idx").exists());
		Phone.key(Phone.BACK);
		Phone.key(Phone.BACK);
		Phone.reading();
	}
}
