/*
 * Static state and helpers shared by the reader: platform flags and the current folder, the
 * strings from rm.dat, the font list and the factory that builds fonts, the file list, and the
 * dialogs, message boxes, progress bar, info screen and marquee rows. The constructor has to run
 * first, since it sets the flags, the starting folder and the strings. initFonts must run before
 * any file-list call, because it allocates fileNames. Several drawing methods read BookCanvas
 * fields and lock BookCanvas.screenBuffer while they change or copy into the screen image.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import storage.ByteSearch;

public class Resources {
	/**
	 * Size of the off-screen box that showMessage and showProgress draw into before placing it on
	 * the screen.
	 */
	public static int bufferWidth, bufferHeight;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static ExtendedImage bufferExt;
	/**
	 * Parallel arrays of 20 holding each font's display name and id; the first fontCount entries
	 * are in use.
	 */
	public static String[] fontNames;
	public static int[] fontIds;
	public static int fontCount;
	/**
	 * Up to 40 upper-cased names. Folders start with a backslash, and "\..", where present, is the
	 * parent.
	 */
	public static String[] fileNames;
	public static int fileCount;
	public static boolean pathChanged = false;
	/**
	 * Returned by createFont whenever building a font throws.
	 */
	private static FontBase fallbackFont;
	public static String[] strings;
	private static boolean isLegacyPlatform;
	private static boolean useRootPath, hasExtraDrive, useAbsolutePaths;
	public static boolean hasStorage;
	public static String currentDir;
	public static String dotEntry = "";
	public static String rootEntry = "";
	public static String[] suffixes = new String[4];
	private static boolean lightOn = false;
	private static boolean lowMemory;
	private final static byte[] EMPTY_BYTES = "".getBytes();

	Resources() {
		suffixes[0] = ".txt";
		suffixes[1] = ".pdb";
		suffixes[2] = ".prc";
		suffixes[3] = ".zip";
		// A total heap below 300000 bytes turns on the System.gc calls made through
		// collectGarbageIfLow.
		lowMemory = Runtime.getRuntime().totalMemory() < 300000;
		String platform = System.getProperty("microedition.platform");
		isLegacyPlatform = platform.startsWith("") || platform.startsWith("") || platform.startsWith("") || platform.startsWith("") || platform.startsWith("");
		useRootPath = platform.indexOf("65") >= 0 || platform.startsWith("") || (platform.startsWith("") && !isLegacyPlatform);
		hasExtraDrive = platform.startsWith("");
		hasStorage = platform.startsWith("") && System.getProperty("com.siemens.OSVersion").equals("56") && MIDlet1.instance.getAppProperty("storage") != null;
		if (useRootPath) {
			currentDir = "";
		} else {
			currentDir = ".";
		}

		useAbsolutePaths = useRootPath || platform.startsWith("") || platform.startsWith("");
		// strings is allocated before any read, so a read failure leaves the entries read so far
		// and nulls after them.
		try {
			loadStrings();
		} catch (Exception e) {
		}
	}

	/**
	 * Rounds up to a multiple of 8: 13 gives 16, 16 stays 16, and 0 stays 0.
	 */
	public static final int alignedWidth(int n) {
		return n % 8 == 0 ? n / 8 * 8 : (n / 8 + 1) * 8;
	}

	/**
	 * Inverts a rectangle of a 1-bit image, masking the partial bytes at both ends of each row.
	 */
	public static final void invertRegion(int x, int y, int width, int height, ExtendedImage image) {
		// For x 5 and width 10, start is 0 and cols is alignedWidth(15)/8 = 2. The masks are
		// 255>>5 = 0x07 for pixels 5–7 and 255<<1 for pixels 8–14, treating the high bit as the
		// leftmost pixel.
		int start = x / 8 * 8;
		int cols = alignedWidth(x - start + width) / 8;
		byte[] bytes = new byte[cols * height];
		image.getPixelBytes(bytes, start, y, cols * 8, height);
		int leftMask = 255 >> x - start;
		int rightMask = 255 << start + cols * 8 - (x + width);
		// When the span fits in one byte, both masks apply to it. For x 2 and width 3, 0x3F &
		// 0x7F8 leaves 0x38, which covers pixels 2–4.
		if (cols == 1) {
			leftMask &= rightMask;
		}

		int idx = 0;

		for (int row = 0; row < height; ++row) {
			bytes[idx] ^= leftMask;
			++idx;

			// Bytes between the first and the last are flipped whole, cols−2 of them per row.
			for (int col = 2; col < cols; ++col) {
				bytes[idx] ^= -1;
				++idx;
			}

			if (cols > 1) {
				bytes[idx] ^= rightMask;
				++idx;
			}
		}

		image.setPixels(bytes, start, y, cols * 8, height);
	}

	/**
	 * Appends strings[9] when on and strings[10] when off.
	 */
	public static final String toggleLabel(String label, boolean on) {
		return on ? label + strings[9] : label + strings[10];
	}

	/**
	 * Expects an upper-cased name, as both scanners pass it. Index, data and font files are kept
	 * out of the list.
	 */
	private static boolean isIgnoredFile(String name) {
		return name.endsWith("." + "IDX") || name.endsWith("." + "IDY") || name.endsWith("." + "DAT") || name.endsWith("." + "FNT");
	}

	/**
	 * Returns false at once unless the platform is flagged legacy or root-path. Otherwise it lists
	 * currentDir into fileNames: folders get a leading backslash, plain files stay as they are,
	 * and the total is capped at 40.
	 */
	private static boolean scanDirectory() {
		if (!isLegacyPlatform && !useRootPath) {
			return false;
		} else {
			String[] names = null;
			boolean done = false;

			while (!done) {
				try {
					names = File.list(currentDir);
					done = true;
				} catch (Exception e) {
					try {
						// When the plain listing fails and currentDir has no drive prefix,
						// absolute-path platforms retry with the path File.buildPath gives, alone
						// when isDriveRoot is true or joined with currentDir otherwise.
						if (!FileBuffer.isDrivePath(currentDir) && useAbsolutePaths) {
							if (isDriveRoot()) {
								names = File.list(File.buildPath(""));
							} else {
								names = File.list(File.buildPath("") + currentDir);
							}

							done = true;
						} else {
							throw new Exception();
						}
					} catch (Exception e1) {
						// The retry resets currentDir to the starting value the constructor chose.
						// If it already holds that value, the method gives up with false, so the
						// loop ends after at most one reset.
						if (useRootPath) {
							if (currentDir.equals("")) {
								return false;
							}

							currentDir = "";
						} else {
							if (currentDir.equals(".")) {
								return false;
							}

							currentDir = ".";
						}
					}
				}
			}

			fileCount = 0;
			boolean rootAdded = false;
			if (!currentDir.equals("") && !currentDir.equals("")) {
				fileNames[fileCount++] = new String("\\..");
			} else {
				rootAdded = true;
			}

			for (int i = 0; names != null && i < names.length; ++i) {
				names[i] = names[i].toUpperCase();
				if (!isIgnoredFile(names[i])) {
					boolean isFolder = false;
					boolean isFile = false;

					try {
						String path;
						if (isDriveRoot()) {
							path = names[i];
						} else {
							path = currentDir + names[i];
						}
						boolean hidden = false;
						// On devices with the extra drive, an entry on drive 4 that cannot be
						// listed as a folder is treated as a file, whatever isDirectory says.
						if (hasExtraDrive && path.startsWith("4:\\")) {
							try {
								File.list(path + "\\");
							} catch (Exception e) {
								hidden = true;
							}
						}
						if (hidden || !File.isDirectory(path)) {
							// A negative result from File.exists drops the entry. An exception
							// drops it too, since both flags stay false.
							if (File.exists(path) >= 0) {
								isFile = true;
							}
						} else {
							isFolder = true;
						}
					} catch (Exception e) {
					}

					if (isFolder) {
						fileNames[fileCount++] = new String("\\" + names[i]);
					} else if (isFile) {
						fileNames[fileCount++] = names[i];
					}
				}

				// 40 is the size of fileNames, so no entry is written past it.
				if (fileCount == 40) {
					break;
				}
			}

			if (rootAdded && fileCount < 40) {
				fileNames[fileCount++] = dotEntry;
				if (hasExtraDrive && fileCount < 40) {
					fileNames[fileCount++] = rootEntry;
				}
			}

			return true;
		}
	}

	/**
	 * Works only when storage is configured and MIDlet1.storageReady is set. It writes the pattern
	 * for currentDir, or for the storage root at isDriveRoot, and ByteSearch.search fills the
	 * buffer. The zero-terminated names are then split into fileNames.
	 */
	private static boolean scanStorage() {
		if (hasStorage && MIDlet1.storageReady) {
			System.gc();
			byte[] buffer = new byte[1500];
			String path;
			if (isDriveRoot()) {
				path = MIDlet1.instance.getAppProperty("storage") + "*.*";
			} else {
				path = MIDlet1.instance.getAppProperty("storage") + currentDir + "*.*";
			}

			// The search pattern goes in at offset 432; the entries come back there as zero-terminated names
			System.arraycopy(path.getBytes(), 0, buffer, 432, path.length());
			buffer[432 + path.length()] = 0;
			int end = ByteSearch.search(EMPTY_BYTES, 0, buffer, buffer.length);
			fileCount = 0;
			if (!isDriveRoot()) {
				fileNames[fileCount++] = new String("\\..");
			}

			int next;
			// Each name runs from start to the next zero byte or to end; the next name begins one
			// byte after that zero.
			for (int start = 432; start < end && fileCount < 40; start = next + 1) {
				for (next = start; buffer[next] != 0 && next < end; ++next) {
				}

				// The name is written at fileCount first. An ignored name is overwritten by the
				// next one, because fileCount is not advanced for it.
				fileNames[fileCount] = new String(buffer, start, next - start).toUpperCase();
				if (!isIgnoredFile(fileNames[fileCount])) {
					if (fileNames[fileCount].endsWith("\\")) {
						// Folder names ending in a backslash are turned into the leading-backslash
						// form. The ".\" and "..\" entries are dropped by undoing the increment
						// that follows.
						if (!fileNames[fileCount].equals(".\\") && !fileNames[fileCount].equals("..\\")) {
							fileNames[fileCount] = ("\\" + fileNames[fileCount].substring(0, fileNames[fileCount].length() - 1));
						} else {
							--fileCount;
						}
					}

					++fileCount;
				}
			}

			// Away from the drive root, the parent marker alone makes this true, so an empty
			// folder still counts as a listing.
			return fileCount != 0;
		} else {
			return false;
		}
	}

	/**
	 * Bubble sort that repeats until a full pass makes no swap, putting folders before files and
	 * sorting each group by name.
	 */
	private static void sortFileNames() {
		boolean swapped;
		do {
			swapped = false;

			for (int j = 0; j < fileCount - 1; ++j) {
				int prefixA;
				if (fileNames[j].startsWith("\\")) {
					prefixA = -100;
				} else {
					prefixA = 0;
				}

				int prefixB;
				if (fileNames[j + 1].startsWith("\\")) {
					prefixB = 100;
				} else {
					prefixB = 0;
				}

				// A folder as entry j adds −100 and a folder as entry j+1 adds +100. So a file "A"
				// before folder "\B" gives −27+100 > 0 and they swap, while "\B" before "A" gives
				// 27−100 and they stay. The bias outweighs any compareTo result smaller than 100
				// in size, as for ASCII names. Two folders cancel out and sort by name.
				if (fileNames[j].compareTo(fileNames[j + 1]) + prefixA + prefixB > 0) {
					String tmp = fileNames[j];
					fileNames[j] = fileNames[j + 1];
					fileNames[j + 1] = tmp;
					swapped = true;
				}
			}
		} while (swapped);

	}

	/**
	 * Lists currentDir, or the storage, or else the names in filelist.dat that still exist.
	 */
	public static final void reloadFileList() {
		// scanStorage is tried only when scanDirectory returns false, and filelist.dat only when
		// both return false.
		collectGarbageIfLow();
		if (scanDirectory()) {
			sortFileNames();
		} else if (scanStorage()) {
			sortFileNames();
		} else {
			fileCount = 0;
			if (!FileBuffer.exists("filelist.dat")) {
				return;
			}

			ByteSource reader;
			try {
				reader = FileBuffer.open("filelist.dat");
			} catch (Exception e) {
				return;
			}

			// Lines whose file no longer exists are skipped; the list stops at 40 names.
			while (!reader.atEnd() && fileCount < 40) {
				try {
					String line = reader.readTextLine().trim();
					if (FileBuffer.exists(line)) {
						fileNames[fileCount] = new String(line.toUpperCase());
						++fileCount;
					}
				} catch (Exception e) {
					reader.close();
					return;
				}
			}

			reader.close();
			sortFileNames();
		}
	}

	/**
	 * Builds the font list: four system fonts (ids 5-8), the five bundled fonts (ids 0-4), then
	 * fonts named in fontlist.dat, in the fontpath folder and in the storage.
	 */
	public static final void initFonts(FontBase fallback) {
		fallbackFont = fallback;
		fileNames = new String[40];
		fontNames = new String[20];
		fontIds = new int[20];
		// Slots 0–8 are filled below; extra fonts start at index 9, up to the 20 the arrays hold.
		fontCount = 9;
		int smallHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		int mediumHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		int largeHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		collectGarbageIfLow();
		// Each system font is labelled with its height minus 2; a small font 12 pixels high gives
		// "Std 10".
		fontNames[0] = new String("Std" + " " + (smallHeight - 2));
		fontIds[0] = 5;
		fontNames[1] = new String("Std" + " " + (smallHeight - 2) + "(Bold)");
		fontIds[1] = 6;
		fontNames[2] = new String("Std" + " " + (mediumHeight - 2));
		fontIds[2] = 7;
		fontNames[3] = new String("Std" + " " + (largeHeight - 2));
		fontIds[3] = 8;

		int i;
		for (i = 0; i <= 4; ++i) {
			// The bundled fonts take ids 0–4 and their names from strings[84] to strings[88];
			// createFont loads resource files under the same names.
			fontNames[4 + i] = strings[84 + i];
			fontIds[4 + i] = i;
		}

		try {
			if (!FileBuffer.exists("fontlist.dat")) {
				throw new Exception();
			}

			ByteSource reader = FileBuffer.open("fontlist.dat");

			// Names of missing files are skipped. Any error ends the read silently and keeps the
			// fonts found so far.
			while (!reader.atEnd() && fontCount < 20) {
				String line = reader.readTextLine().trim().toUpperCase();
				if (FileBuffer.exists(line)) {
					fontNames[fontCount] = line;
					// hashName never returns less than 1000, so file fonts never take ids 0–8, and
					// createFont's switch sends them to its default branch.
					fontIds[fontCount] = BitmapFont.hashName(line);
					++fontCount;
				}
			}

			reader.close();
		} catch (Exception e) {
		}

		String fontPath = MIDlet1.instance.getAppProperty("fontpath");
		if ((fontPath != null && isLegacyPlatform) || useRootPath) {
			try {
				String[] names = File.list(fontPath);
				if (names != null) {
					for (i = 0; i < names.length && fontCount < 20; ++i) {
						String path = fontPath + names[i].toUpperCase();
						if (path.endsWith("") && FileBuffer.exists(path)) {
							fontNames[fontCount] = path;
							fontIds[fontCount] = BitmapFont.hashName(path);
							++fontCount;
						}
					}
				}
			} catch (Exception e) {
			}
		}

		if (hasStorage && MIDlet1.storageReady) {
			System.gc();
			byte[] buffer = new byte[1000];
			String path = MIDlet1.instance.getAppProperty("storage") + "";
			System.arraycopy(path.getBytes(), 0, buffer, 432, path.length());
			buffer[432 + path.length()] = 0;
			int end = ByteSearch.search(EMPTY_BYTES, 0, buffer, buffer.length);

			// i doubles as the scan cursor here, so each name runs from start up to the zero or
			// end found at i.
			for (int start = 432; start < end && fontCount < 20; start = i + 1) {
				for (i = start; buffer[i] != 0 && i < end; ++i) {
				}

				String name = new String(buffer, start, i - start).toUpperCase();
				if (name.endsWith("")) {
					fontNames[fontCount] = name;
					fontIds[fontCount] = BitmapFont.hashName(name);
					++fontCount;
				}
			}
		}

	}

	/**
	 * Never null: a font that fails to load gives the small system font or the start-up font.
	 */
	public static final FontBase createFont(int index, byte mode, byte page) {
		try {
			// An index outside fontIds throws inside this try and yields fallbackFont.
			switch (fontIds[index]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				FontBase font;
				try {
					// The file is resource:res/ plus the font's strings entry plus .fnt. The
					// hashed id that BitmapFont sets is replaced by the bundled id 0–4, so
					// findFontIndex can find the font again.
					font = new BitmapFont("resource:res/" + strings[84 + fontIds[index]] + "." + "fnt", mode, BookCanvas.transliterate, page, BookCanvas.invertText);
					font.fontId = fontIds[index];
				} catch (Exception e) {
					font = new FontTextStyle(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, mode, BookCanvas.transliterate, page, BookCanvas.invertText);
				}

				return font;
			case 5:
				return new FontTextStyle(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, mode, BookCanvas.transliterate, page, BookCanvas.invertText);
			case 6:
				return new FontTextStyle(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, mode, BookCanvas.transliterate, page, BookCanvas.invertText);
			case 7:
				return new FontTextStyle(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, mode, BookCanvas.transliterate, page, BookCanvas.invertText);
			case 8:
				return new FontTextStyle(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, mode, BookCanvas.transliterate, page, BookCanvas.invertText);
			default:
				// Any other id is a file font, built from the path stored as its name.
				return new BitmapFont(fontNames[index], mode, BookCanvas.transliterate, page, BookCanvas.invertText);
			}
		} catch (Exception e) {
			return fallbackFont;
		}
	}

	/**
	 * Linear search over the first fontCount ids; returns -1 when none matches.
	 */
	public static final int findFontIndex(int code) {
		for (int index = 0; index < fontCount; ++index) {
			if (fontIds[index] == code) {
				return index;
			}
		}

		return -1;
	}

	public static final void setLight(boolean on) {
		// lightOn mirrors the last request, so repeated calls with the same value reach the light
		// only once. It starts false, so a first setLight(false) does nothing.
		if (lightOn != on) {
			lightOn = on;
			if (on) {
				Light.setLightOn();
			} else {
				Light.setLightOff();
			}

		}
	}

	/**
	 * Adds the name to the list and rewrites filelist.dat from it.
	 */
	public static final void rememberPath(String name) {
		// pathChanged is cleared on every call, even when the name is a resource or is already
		// listed.
		pathChanged = false;
		if (ResourceStreams.isResourcePath(name)) {
			return;
		}

		String upper = name.toUpperCase();

		for (int i = 0; i < fileCount; ++i) {
			// A duplicate, matched ignoring case, returns early and leaves filelist.dat as it is.
			if (fileNames[i].toUpperCase().equals(upper)) {
				return;
			}
		}

		// With 40 names already listed, the new one is dropped, but the file is still rewritten
		// from the current list.
		if (fileCount < 40) {
			fileNames[fileCount] = upper;
			++fileCount;
		}

		try {
			// The old file is deleted first; a failed delete is ignored and the rewrite goes
			// ahead.
			File.delete("filelist.dat");
		} catch (Exception e) {
		}

		ByteSource writer;
		int index;
		try {
			writer = FileBuffer.open("filelist.dat");
			index = 0;
		} catch (Exception e) {
			return;
		}

		for (; index < fileCount; ++index) {
			try {
				// A failed write is printed and the loop moves on to the next name.
				writer.writeString(fileNames[index]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		writer.close();
	}

	public static final String currentTimeText() {
		Calendar calendar = Calendar.getInstance();
		int seconds = calendar.get(Calendar.SECOND);
		int minutes = calendar.get(Calendar.MINUTE);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		// Minutes and seconds are padded to two digits but hours are not: 9:05:30 gives 9, 05 and
		// 30 joined by strings[11].
		if (minutes < 10 && seconds < 10) {
			return hours + strings[11] + "0" + minutes + strings[11] + "0" + seconds;
		} else if (minutes < 10) {
			return hours + strings[11] + "0" + minutes + strings[11] + seconds;
		} else {
			return seconds < 10 ? hours + strings[11] + minutes + strings[11] + "0" + seconds : hours + strings[11] + minutes + strings[11] + seconds;
		}
	}

	/**
	 * rm.dat holds 118 entries, each a length byte followed by that many bytes.
	 */
	private static void loadStrings() {
		try {
			collectGarbageIfLow();
			strings = new String[118];
			InputStream stream = Connector.openInputStream("resource:res/rm.dat");
			byte[] bs = new byte[100];

			// Each entry is one length byte followed by that many bytes; bs holds 100 bytes, so no
			// entry may be longer.
			for (int i = 0; i < 118; ++i) {
				stream.read(bs, 0, 1);
				byte length = bs[0];
				stream.read(bs, 0, length);
				strings[i] = new String(bs, 0, length);
			}

			stream.close();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static final boolean isDriveRoot() {
		return currentDir.equals(".");
	}

	/**
	 * Splits "url!offset" at the last '!' into the URL field and the offset field.
	 */
	public static final void setInputFromText(String text) {
		// 33 is '!'. "host/page!120" fills the URL field with host/page and the offset field with
		// 120. With no '!', or with '!' as the first character, the whole text becomes the URL and
		// the offset is "0".
		int index = text.lastIndexOf(33);
		if (index >= 1 && index <= text.length() - 1) {
			BookCanvas.inputField.setString(text.substring(0, index));
			BookCanvas.offsetField.setString(text.substring(index + 1, text.length()));
		} else {
			BookCanvas.inputField.setString(text);
			BookCanvas.offsetField.setString("0");
		}

	}

	public static final boolean isNotTextFile(String name) {
		name = name.toUpperCase();
		// Looks for .TXT or .HTM anywhere in the name, not only at the end, so A.TXT.ZIP counts as
		// text.
		return name.indexOf("." + "TXT") < 0 && name.indexOf("." + "HTM") < 0;
	}

	/**
	 * Collects up to 10 URLs from the current page, else from the first 384 bytes of the book.
	 */
	private static int extractUrls(String[] urls) {
		int count = 0;

		try {
			// Pass 0 scans the current page and pass 1 the first 384 bytes; the second pass runs
			// only when the first finds nothing.
			for (int pass = 0; pass < 2; ++pass) {
				int start;
				int length;
				if (pass == 0) {
					start = BookCanvas.currentOffset;
					// When the offset is within 5 bytes of the end, the window starts 128 bytes
					// earlier, clamped at 0 below.
					if (start > BookCanvas.book.length - 5) {
						start -= 128;
					}

					if (start < 0) {
						start = 0;
					}

					// Reads the span of the page on screen plus 256 bytes past it.
					length = BookCanvas.pageEnd - BookCanvas.currentOffset + 256;
				} else {
					start = 0;
					length = 384;
				}

				byte[] buffer = new byte[length];
				BookCanvas.book.seek(start);
				int read = BookCanvas.book.readBytes(buffer, 0, length);
				String text = new String(buffer, 0, read);
				String upper = text.toUpperCase();
				int from = 0;

				int indexOf;
				do {
					indexOf = upper.indexOf("HTTP://", from);
					if (indexOf < 0) {
						indexOf = upper.indexOf("WWW.", from);
					}

					if (indexOf >= 0) {
						int end;
						// A URL ends at whitespace, a comma, a parenthesis or the end of the text.
						for (end = indexOf; end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\t' && text.charAt(end) != '\n' && text.charAt(end) != '\r' && text.charAt(end) != ',' && text.charAt(end) != ')' && text.charAt(end) != '('; ++end) {
						}

						urls[count] = text.substring(indexOf, end);
						if (urls[count].toUpperCase().startsWith("HTTP://")) {
							urls[count] = urls[count].substring(7, urls[count].length());
						}

						++count;
						// The search resumes after this URL and stops at 10, the size of the array
						// the dialog passes in.
						from = end;
					}
				} while (indexOf != -1 && count < 10);

				if (count != 0) {
					return count;
				}
			}
		} catch (Exception e) {
		}

		return count;
	}

	/**
	 * Kind 0 go to page, 1 open by name, 2 URL (with offset field and the page's URLs as
	 * commands), 3 save name (with options), 4 search text, 5 web search, 7 delete.
	 */
	public static final void showDialog(String title, int inputType, String text, byte kind) {
		collectGarbageIfLow();
		// The title and labels go through CharTables.decode with mode 0, no code page and no swap,
		// so MIDlet1.charTables must already exist.
		Form form = new Form(MIDlet1.charTables.decode(0, false, (byte) 0, title.getBytes(), 0, title.length(), false));
		form.addCommand(new Command(strings[64], Command.OK, 1));
		form.addCommand(new Command(strings[65], Command.CANCEL, 2));
		// Kinds 6 and 7 get no input field. Their text is shown read-only, and inputField keeps
		// the object a previous dialog left there.
		if (kind != 6 && kind != 7) {
			BookCanvas.inputField = new TextField("", "", 100, inputType);
			form.append(BookCanvas.inputField);
			if (kind == 2) {
				BookCanvas.offsetField = new TextField(MIDlet1.charTables.decode(0, false, (byte) 0, strings[101].getBytes(), 0, strings[101].length(), false), "0", 100, TextField.NUMERIC);
				form.append(BookCanvas.offsetField);
				String[] links = new String[10];
				int linkCount = extractUrls(links);

				for (int index = 0; index < linkCount; ++index) {
					// Each URL found becomes an ITEM command labelled with its text; the first one
					// also prefills the URL and offset fields.
					form.addCommand(new Command(links[index], Command.ITEM, 3));
				}

				if (linkCount > 0) {
					setInputFromText(links[0]);
				}
			} else {
				try {
					// A text longer than the field's 100 characters, or one invalid for inputType,
					// makes setString throw, and the field is then left empty.
					BookCanvas.inputField.setString(text);
				} catch (Exception e) {
					BookCanvas.inputField.setString("");
				}
			}
		} else {
			form.append(new StringItem("", MIDlet1.charTables.decode(0, false, (byte) 0, text.getBytes(), 0, text.length(), false)));
		}

		BookCanvas.optionsGroup = null;
		if (kind == 3) {
			BookCanvas.optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);
			BookCanvas.optionsGroup.append(MIDlet1.charTables.decode(0, false, (byte) 0, strings[117].getBytes(), 0, strings[117].length(), false), null);
			// The first option starts checked for names that isNotTextFile flags.
			if (isNotTextFile(text)) {
				BookCanvas.optionsGroup.setSelectedIndex(0, true);
			}

			if (FileBuffer.exists("search.txt")) {
				BookCanvas.optionsGroup.append(MIDlet1.charTables.decode(0, false, (byte) 0, strings[106].getBytes(), 0, strings[106].length(), false), null);
				// The second option exists only if search.txt exists, and it starts checked when
				// free space is below 50000.
				if (FileBuffer.availableSpace() < 50000) {
					BookCanvas.optionsGroup.setSelectedIndex(1, true);
				}
			}

			form.append(BookCanvas.optionsGroup);
		}

		// dialogType records the kind for MIDlet1.canvas, which receives the form's commands.
		BookCanvas.dialogType = kind;
		form.setCommandListener(MIDlet1.canvas);
		Display.getDisplay(MIDlet1.instance).setCurrent(form);
	}

	/**
	 * Draws the message box centred on the screen and copies it into the screen buffer.
	 */
	public static final void showMessage(String message) {
		bufferExt.clear((byte) 0);
		bufferGraphics.setGrayScale(255);
		// The text is centred in the box 3 pixels down: a 100-pixel box and a 40-pixel message put
		// the text at x 30.
		BookCanvas.font.drawText(bufferGraphics, (bufferWidth - BookCanvas.font.measureString(message)) / 2, 3, message);
		bufferGraphics.setGrayScale(0);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		bufferGraphics.drawRect(0, 0, bufferWidth - 1, bufferHeight - 1);
		int x = (BookCanvas.screenWidth - bufferWidth) / 2;
		int y = (BookCanvas.screenHeight - bufferHeight) / 2;
		// The box goes straight to the display and is then drawn into the screen buffer under its
		// lock, so later repaints keep it.
		bufferExt.blitToScreen(x, y);
		synchronized (BookCanvas.screenBuffer) {
			bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			BookCanvas.screenGraphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
			BookCanvas.screenGraphics.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	public static final void showLoading() {
		showMessage(strings[30]);
	}

	/**
	 * A positive percent (0..70) fills the bar, a negative one draws a moving marker.
	 */
	public static final void showProgress(int percent, int current, int total) {
		String text;
		bufferExt.clear((byte) 0);
		bufferGraphics.setGrayScale(0);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		bufferGraphics.drawRect(0, 0, bufferWidth - 1, bufferHeight - 1);
		// The count shows as current/total, or as current alone when total is 0 or less. A current
		// of 0 or less draws no text.
		if (current > 0) {
			if (total > 0) {
				text = current + "/" + total + "";
			} else {
				text = current + "";
			}

			BookCanvas.font.drawText(bufferGraphics, (bufferImage.getWidth() - BookCanvas.font.measureString(text)) / 2, 3, text);
		}

		if (percent > 0) {
			// The bar grows from x 2 over the inner width: with a 104-pixel buffer, percent 35
			// fills (100 × 35)/70 = 50 pixels.
			invertRegion(2, 2, (bufferImage.getWidth() - 4) * percent / 70, bufferHeight - 4, bufferExt);
		} else if (percent != 0) {
			// The 4-pixel marker moves across the inner width: percent −35 in a 104-pixel buffer
			// puts it at 2 + 96 × 35/70 = 50.
			invertRegion(2 + (bufferImage.getWidth() - 4 - 4) * -percent / 70, 2, 4, bufferHeight - 4, bufferExt);
		}

		int x = (BookCanvas.screenWidth - bufferWidth) / 2;
		// Unlike showMessage, the box sits 9 pixels below the middle of the screen instead of
		// being centred on it.
		int y = BookCanvas.screenHeight / 2 + 9;
		bufferExt.blitToScreen(x, y);
		synchronized (BookCanvas.screenBuffer) {
			bufferGraphics.setClip(0, 0, bufferWidth, 11);
			BookCanvas.screenGraphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
			BookCanvas.screenGraphics.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Marquee for text wider than maxWidth: returns how many characters fit, or -1 when all fit
	 * and nothing scrolls.
	 */
	private static int fitTextPrefix(String text, int start, int maxWidth) {
		// start is the full text's length. Both callers pass the tail after marqueeOffset, so
		// start minus the offset equals the tail's own length.
		int end = start - BookCanvas.marqueeOffset;

		boolean fits;
		// end drops one character at a time until the prefix fits maxWidth; fits stays true only
		// if the whole tail fits.
		for (fits = true; BookCanvas.font.measureString(text.substring(0, end)) > maxWidth; --end) {
			fits = false;
		}

		if (fits && BookCanvas.marqueeOffset == 0) {
			return -1;
		} else {
			long now = System.currentTimeMillis();
			// State changes only once marqueeTime has passed. While the tail overflows, the offset
			// grows by one every 470 ms. Once it fits, the offset goes back to 0 and the next step
			// waits 1470 ms.
			if (BookCanvas.marqueeTime < now) {
				if (fits) {
					BookCanvas.marqueeOffset = 0;
					BookCanvas.marqueeTime = now + 1470;
				} else {
					++BookCanvas.marqueeOffset;
					BookCanvas.marqueeTime = now + 470;
				}
			}

			return end;
		}
	}

	/**
	 * The info screen: time, path, page, percent, size and free space.
	 */
	public static final void drawInfoScreen() {
		BookCanvas.screenExtImage.clear((byte) 0);
		BookCanvas.screenGraphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
		BookCanvas.screenGraphics.setGrayScale(0);
		BookCanvas.screenGraphics.setStrokeStyle(Graphics.DOTTED);

		int x;
		// The backdrop is dotted vertical lines that start at row 0 on even columns and row 1 on
		// odd ones.
		for (x = 0; x < BookCanvas.screenWidth; ++x) {
			BookCanvas.screenGraphics.drawLine(x, x & 1, x, BookCanvas.screenHeight);
		}

		BookCanvas.screenGraphics.setStrokeStyle(Graphics.SOLID);
		BookCanvas.screenGraphics.setGrayScale(255);
		BookCanvas.screenGraphics.fillRect(3, 3, BookCanvas.screenWidth - 6, BookCanvas.screenHeight - 6);
		BookCanvas.screenGraphics.setGrayScale(0);
		BookCanvas.screenGraphics.drawRect(3, 3, BookCanvas.screenWidth - 7, BookCanvas.screenHeight - 7);
		String title = strings[66] + currentTimeText();
		BookCanvas.font.drawText(BookCanvas.screenGraphics, (BookCanvas.screenWidth - BookCanvas.font.measureString(title)) / 2, 5, title);
		// Inverts the band under the title, one line height plus 2 pixels tall.
		invertRegion(4, 4, BookCanvas.screenWidth - 8, BookCanvas.font.lineHeight + 2, BookCanvas.screenExtImage);
		int step = 14;
		// Centres the seven rows vertically. A height of 128 gives (128−91)/2 = 18, so the first
		// row is at y 27. At a height of 80 the result is negative, so rows shrink to a step of 7
		// and the margin becomes (80−54)/2 = 13.
		int height = (BookCanvas.screenHeight - 4 - 74 - 2 - 11) / 2;
		if (height < 0) {
			step = 7;
			height = (BookCanvas.screenHeight - 4 - 37 - 2 - 11) / 2;
		}

		x = 9 + height;
		String label = strings[67];
		BookCanvas.font.drawText(BookCanvas.screenGraphics, (BookCanvas.screenWidth - BookCanvas.font.measureString(label)) / 2 + 1, x, label);
		x += step;
		int maxWidth = BookCanvas.screenWidth - 6 - 5;
		int textWidth = BookCanvas.font.measureString(BookCanvas.currentPath);
		int cut;
		if (textWidth <= maxWidth) {
			BookCanvas.font.drawText(BookCanvas.screenGraphics, (BookCanvas.screenWidth - textWidth) / 2 + 1, x, BookCanvas.currentPath);
		} else {
			String path = BookCanvas.currentPath;
			cut = path.length();
			// The marquee offset wraps to 0 once it passes the last character of the path.
			if (BookCanvas.marqueeOffset > cut - 1) {
				BookCanvas.marqueeOffset = 0;
			}

			String tail = path.substring(BookCanvas.marqueeOffset, cut);
			int cut2 = fitTextPrefix(tail, cut, maxWidth);
			if (cut2 != -1) {
				BookCanvas.font.drawText(BookCanvas.screenGraphics, 6, x, tail.substring(0, cut2));
			}
		}

		x += step;
		++x;
		// Pages are 128 bytes: offset 300 in a 1000-byte book shows page 3 of 8.
		String pageInfo = strings[68] + (BookCanvas.currentOffset / 128 + 1) + "/" + (BookCanvas.book.length / 128 + 1);
		BookCanvas.font.drawText(BookCanvas.screenGraphics, (BookCanvas.screenWidth - BookCanvas.font.measureString(pageInfo)) / 2, x, pageInfo);
		x += step;
		long percent;
		if (BookCanvas.book.length > 0) {
			// Percent is kept in hundredths and capped at 10000: (300+128) × 10000/1000 = 4280,
			// shown as 42, strings[91], 80 and %. A remainder below 10 gets a leading zero.
			percent = (BookCanvas.currentOffset + 128) * 10000L / BookCanvas.book.length;
			if (percent > 10000L) {
				percent = 10000L;
			}
		} else {
			percent = 10000L;
		}

		String percentText = strings[90] + percent / 100L + strings[91] + (percent % 100L < 10L ? "0" : "") + percent % 100L + "%";
		BookCanvas.font.drawText(BookCanvas.screenGraphics, (BookCanvas.screenWidth - BookCanvas.font.measureString(percentText)) / 2, x, percentText);
		x += step;
		++x;
		// Size is in kilobytes rounded up: 1025 bytes gives 2 and 1024 gives 1.
		cut = (BookCanvas.book.length + 1023) / 1024;
		String sizeText = strings[69] + cut + "";
		BookCanvas.font.drawText(BookCanvas.screenGraphics, (BookCanvas.screenWidth - BookCanvas.font.measureString(sizeText)) / 2, x, sizeText);
		x += step;
		String memText = strings[70] + FileBuffer.availableSpace() / 1024 + "";
		BookCanvas.font.drawText(BookCanvas.screenGraphics, (BookCanvas.screenWidth - BookCanvas.font.measureString(memText)) / 2, x, memText);
		BookCanvas.screenExtImage.blitToScreen(0, 0);
	}

	public static final int paperColor() {
		// The gray levels swap when text is inverted: paper 255 and ink 0, otherwise paper 0 and
		// ink 255.
		return BookCanvas.invertText ? 255 : 0;
	}

	public static final int inkColor() {
		return BookCanvas.invertText ? 0 : 255;
	}

	public static final String barPositionLabel() {
		// strings[45] plus strings[92] for position 1, strings[93] for 2, and strings[10] for any
		// other value.
		if (BookCanvas.barPosition == 1) {
			return strings[45] + strings[92];
		} else {
			return BookCanvas.barPosition == 2 ? strings[45] + strings[93] : strings[45] + strings[10];
		}
	}

	public static final void collectGarbageIfLow() {
		// Only devices that were low on memory at start-up pay for System.gc here.
		if (lowMemory) {
			System.gc();
		}

	}

	public static final void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}

	}

	/**
	 * Auto-off warning and exit, the reminder vibration, and the light going off after a minute
	 * without keys while no auto-scroll runs.
	 */
	public static final void checkTimers() {
		long now = System.currentTimeMillis();
		// Minutes become milliseconds counted from the last key: 5 minutes gives 300000 ms.
		long deadline = BookCanvas.lastInputTime + BookCanvas.autoOffMinutes * 1000 * 60;
		if (BookCanvas.autoOffMinutes > 0) {
			// Past the deadline the warning is redrawn on every call; 10 seconds later the exit is
			// requested.
			if (deadline < now) {
				showMessage(strings[62]);
			}

			if (deadline + 10000L < now) {
				BookCanvas.requestExit();
			}
		}

		long interval = BookCanvas.reminderMinutes * 60 * 1000;
		if (BookCanvas.lastReminderTime + interval < now && BookCanvas.reminderMinutes != 0) {
			Vibrator.triggerVibrator(1000);
			// The time moves by one interval instead of jumping to now, so after a long gap each
			// call fires one reminder until the schedule catches up.
			BookCanvas.lastReminderTime += interval;
			showMessage(strings[63]);
		}

		if (BookCanvas.timerIndex == 0 && now > BookCanvas.lastInputTime + 60000L) {
			setLight(false);
		}

	}

	/**
	 * The boxed caption at row y of the button column.
	 */
	public static final void drawButton(Graphics graphics, int y) {
		// Fills and outlines the caption box, then draws the extra lines on its right and bottom
		// edges. All of it is measured from the right edge of the screen and the font's line
		// height.
		graphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
		graphics.setGrayScale(255);
		graphics.fillRect(BookCanvas.screenWidth - 1 - BookCanvas.buttonWidth, y + 1, BookCanvas.buttonWidth - 3, BookCanvas.font.lineHeight + 1);
		graphics.setGrayScale(0);
		graphics.drawRect(BookCanvas.screenWidth - 2 - BookCanvas.buttonWidth, y, BookCanvas.buttonWidth - 2, BookCanvas.font.lineHeight + 2);
		graphics.drawLine(BookCanvas.screenWidth - 1 - BookCanvas.buttonWidth, y + 3 + BookCanvas.font.lineHeight, BookCanvas.screenWidth - 6, y + 3 + BookCanvas.font.lineHeight);
		graphics.drawLine(BookCanvas.screenWidth - 3, y, BookCanvas.screenWidth - 3, y + BookCanvas.font.lineHeight);
		graphics.drawLine(BookCanvas.screenWidth - 5, y + 1 + BookCanvas.font.lineHeight, BookCanvas.screenWidth - 5, y + 1 + BookCanvas.font.lineHeight);
	}

	/**
	 * Toggles (XOR) the highlight of the menu row under the cursor.
	 */
	public static final void drawCursorLine() {
		synchronized (BookCanvas.screenBuffer) {
			// Row n starts at 7 + lineHeight + n × (lineHeight + 1), so with lineHeight 10, row 2
			// starts at y 39. Inverting the same row twice restores it.
			invertRegion(4, 7 + BookCanvas.font.lineHeight + (BookCanvas.font.lineHeight + 1) * BookCanvas.selectedIndex, BookCanvas.contentWidth - 7, BookCanvas.font.lineHeight + 1, BookCanvas.screenExtImage);
			// On the last visible row, one pixel near the bottom right is set to gray 0 after the
			// inversion.
			if (BookCanvas.selectedIndex == BookCanvas.visibleRows - 1) {
				BookCanvas.screenGraphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
				BookCanvas.screenGraphics.setGrayScale(0);
				BookCanvas.screenGraphics.drawLine(BookCanvas.contentWidth - 4, BookCanvas.screenHeight - 5, BookCanvas.contentWidth - 4, BookCanvas.screenHeight - 5);
			}
		}

	}

	/**
	 * Redraws the selected file row: whole (fullWidth) or as the next step of its marquee.
	 */
	public static final void drawSelectedRow(boolean fullWidth) {
		// Menu rows 0–3 come before the file names. Only list positions 4 and above, which map to
		// fileNames[position − 4], are redrawn.
		if (BookCanvas.selectedIndex + BookCanvas.scrollOffset < 4) {
			return;
		}

		int rightEdge = BookCanvas.contentWidth - 10;
		FontBase font = BookCanvas.font;
		synchronized (BookCanvas.screenBuffer) {
			String item = fileNames[BookCanvas.selectedIndex + BookCanvas.scrollOffset - 4];
			int length = item.length();
			if (BookCanvas.marqueeOffset >= length) {
				BookCanvas.marqueeOffset = 0;
			}

			String rest = item.substring(BookCanvas.marqueeOffset, length);
			int cut = fitTextPrefix(rest, length, rightEdge);
			// A name that fits with no scroll in progress needs no redraw, in either mode.
			if (cut == -1) {
				return;
			}

			BookCanvas.screenGraphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
			BookCanvas.screenGraphics.setGrayScale(255);
			// The fill wipes the row, highlight included, which is why drawCursorLine inverts it
			// again at the end.
			BookCanvas.screenGraphics.fillRect(4, 7 + font.lineHeight + BookCanvas.selectedIndex * (font.lineHeight + 1), BookCanvas.contentWidth - 7, font.lineHeight + 1);
			if (fullWidth) {
				// Full mode draws the menu entry from its start, resets the marquee and redraws
				// the scroll arrows: up when rows are hidden above, down when rows remain below.
				font.drawText(BookCanvas.screenGraphics, 6, 8 + font.lineHeight + BookCanvas.selectedIndex * (font.lineHeight + 1), BookCanvas.menuItems[BookCanvas.selectedIndex + BookCanvas.scrollOffset]);
				BookCanvas.marqueeOffset = 0;
				if (BookCanvas.scrollOffset > 0) {
					font.drawBytes(BookCanvas.screenGraphics, BookCanvas.contentWidth - 10, 8 + font.lineHeight, BookCanvas.upArrow, 0, 1, false);
				}

				if (BookCanvas.scrollOffset + BookCanvas.visibleRows < BookCanvas.menuItems.length) {
					font.drawBytes(BookCanvas.screenGraphics, BookCanvas.contentWidth - 10, 8 + font.lineHeight + (font.lineHeight + 1) * (BookCanvas.visibleRows - 1), BookCanvas.downArrow, 0, 1, false);
				}
			} else {
				font.drawText(BookCanvas.screenGraphics, 6, 8 + font.lineHeight + BookCanvas.selectedIndex * (font.lineHeight + 1), rest.substring(0, cut));
			}
		}

		drawCursorLine();
		if (!fullWidth) {
			// Only marquee steps request a repaint here.
			MIDlet1.canvas.repaint();
		}

	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
