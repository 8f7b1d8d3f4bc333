/*
 * Each test writes a book under a:\BOOKS, opens it through the Files menu and pages through it;
 * pages() is shared by the plain text, TCR and ZIP cases. Page text is read back from
 * ReaderCanvas.document between bytePos and pageOffset, and pixels are compared between the
 * pager's page image and the emulator screen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

// page forward and back through each kind of book, opened by name
public class ReadingTest {

	// forward twice, back once: the pages join up and the back page is the first forward one
	static void pages(String path, String word) throws Exception {
		Phone.open(path);
		assertTrue(Phone.page().startsWith(word + "1 " + word + "2 "));
		int first = ReaderCanvas.pageOffset;
		Phone.key(Phone.DOWN);
		Phone.reading();
		// Each page must start exactly where the one before ended: the pageOffset of one page is
		// the bytePos of the next.
		assertEquals(first, ReaderCanvas.bytePos);
		String second = Phone.page();
		int end = ReaderCanvas.pageOffset;
		Phone.key(Phone.DOWN);
		Phone.reading();
		assertEquals(end, ReaderCanvas.bytePos);
		Phone.key(Phone.UP);
		Phone.reading();
		assertEquals(second, Phone.page());
		// After paging back, the screen must equal the pager's image for that position, compared
		// over 132 by 160 pixels.
		assertArrayEquals(Phone.ink(Phone.shownPage(), 0, 0, 132, 160), Phone.screen(0, 0, 132, 160));
	}

	// hyphenation on: a page laid out backward starts where its top line does
	@Test
	public void pagingBackOverHyphenatedBreaks() throws Exception {
		Phone.start();
		StringBuffer b = new StringBuffer();
		// Plain words give the layout places to hyphenate; paging down six times first leaves six
		// pages to lay out backward.
		for (int i = 100; i < 200; i++) b.append("Plain line " + i + ": the quick brown fox jumps. ");
		byte[] text = b.toString().getBytes();
		Phone.put("a:\\BOOKS\\HYPHEN.TXT", text);
		Phone.open("a:\\BOOKS\\HYPHEN.TXT");
		for (int i = 0; i < 6; i++) {
			Phone.key(Phone.DOWN);
			Phone.reading();
		}
		BaseFont style = Phone.pager().style;
		// The text origin is one pixel in for each margin that is on, plus the bar height and its
		// one-pixel rule when the bar is on top (barPosition 1).
		int left = ReaderCanvas.leftMargin ? 1 : 0, top = (ReaderCanvas.topMargin ? 1 : 0) + (ReaderCanvas.barPosition == 1 ? ReaderCanvas.barHeight + 1 : 0);
		for (int i = 0; i < 6; i++) {
			Phone.key(Phone.UP);
			Phone.reading();
			javax.microedition.lcdui.Image line = javax.microedition.lcdui.Image.createImage(ReaderCanvas.screenWidth, top + style.lineHeight);
			int at = ReaderCanvas.bytePos;
			while (text[at] == ' ') at++;		// a space at the break is not drawn
			// Draws 8 bytes from the page start as a reference; the first 16 columns of the top
			// line differ if the page began at the wrong byte.
			style.drawBytes(line.getGraphics(), left, top, text, at, 8, false);
			assertArrayEquals(Phone.ink((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) line).getImage(), left, top, 16, style.lineHeight), Phone.ink(Phone.shownPage(), left, top, 16, style.lineHeight));
		}
	}

	@Test
	public void plainText() throws Exception {
		Phone.start();
		Phone.put("a:\\BOOKS\\TALE.TXT", Phone.book("word", 3000));
		pages("a:\\BOOKS\\TALE.TXT", "word");
		assertEquals(Phone.book("word", 3000).length, ReaderCanvas.document.length);
	}

	@Test
	public void tcrIndexBuiltSavedAndReused() throws Exception {
		Phone.start();
		byte[] text = Phone.book("tcr", 3000);
		Phone.put("a:\\BOOKS\\TALE2.TCR", TcrTestData.encode(text));
		pages("a:\\BOOKS\\TALE2.TCR", "tcr");
		assertEquals(text.length, ReaderCanvas.document.length);
		// An index longer than 12 bytes was written, and a fresh CompressedSource for the book no
		// longer needs one built.
		assertTrue(Phone.file("a:\\BOOKS\\TALE2_TCR.idy").length() > 12);
		assertFalse(CompressedSource.open("a:\\BOOKS\\TALE2.TCR").needsIndex());
	}

	@Test
	public void zipMembers() throws Exception {
		Phone.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// One deflated member, one stored member (ZipOutputStream needs its size and CRC before
		// the data) and a one-byte member.
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("CH1.TXT"));
		zip.write(Phone.book("zip", 2000));
		byte[] stored = Phone.book("stored", 900);
		ZipEntry entry = new ZipEntry("CH2.TXT");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(stored.length);
		CRC32 crc = new CRC32();
		crc.update(stored);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(stored);
		zip.putNextEntry(new ZipEntry("CH3.TXT"));
		zip.write('A');
		zip.close();
		Phone.put("a:\\BOOKS\\ARCH.ZIP", bytes.toByteArray());
		pages("zipfile:a:\\BOOKS\\ARCH.ZIP,CH1.TXT", "zip");
		pages("zipfile:a:\\BOOKS\\ARCH.ZIP,CH2.TXT", "stored");
		assertEquals(stored.length, ReaderCanvas.document.length);
		// a member whose inflater stream reports 1 byte available is sized by reading it
		Phone.open("zipfile:a:\\BOOKS\\ARCH.ZIP,CH3.TXT");
		assertEquals(1, ReaderCanvas.document.length);
		assertEquals("A", Phone.page());
	}
}
