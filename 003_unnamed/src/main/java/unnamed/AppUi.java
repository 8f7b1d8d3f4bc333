/*
 * Static helpers for a text reader's user interface. They build and sort the file browser list
 * from up to four directory sources, register system and bitmap fonts and build them by index,
 * load a table of resource strings from a packaged file, and draw message boxes, progress bars, an
 * info screen and a scrolling selected row using drawing state held in ReaderCanvas. All state
 * lives in static fields. The constructor sets the platform flags and resourceStrings, and
 * initFonts allocates fileNames, fontNames and fontIds, so both must run before reloadFileList,
 * createFont or any drawing method. The box image fields must also be assigned before showMessage
 * or showProgress is called.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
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

public class AppUi {
	public static final byte ROOT_TYPE = 0;
	public static final byte ITEM_FILE = 1;
	public static final byte ITEM_FOLDER = 2;
	/**
	 * Bytes per page on the info screen: a bytePos of 300 shows page 300/128+1 = 3.
	 */
	public static final int PAGE_SIZE = 128;
	/**
	 * Full scale of showProgress's percent argument: a value of 35 fills half the bar.
	 */
	public static final int PROGRESS_STEPS = 70;
	private static final byte MAX_FONTS = 20;
	/**
	 * Capacity of fileNames; every list builder below stops adding entries once fileCount reaches
	 * this.
	 */
	private static final byte MAX_FILES = 40;
	private static final byte MAX_LINKS = 10;
	/**
	 * Size and drawing surfaces of the overlay box used by showMessage and showProgress; boxCanvas
	 * wraps the same pixels as boxImage.
	 */
	public static int boxWidth, boxHeight;
	public static Image boxImage;
	public static Graphics boxGraphics;
	public static ExtendedImage boxCanvas;
	/**
	 * fontNames and fontIds are parallel arrays indexed by font index; the first nine slots are
	 * the built-in fonts set in initFonts.
	 */
	public static String[] fontNames;
	public static int[] fontIds;
	public static int fontCount;
	/**
	 * Entries of the browser list: folder names carry a leading backslash, "\\.." is the parent
	 * entry, and plain names are files.
	 */
	public static String[] fileNames;
	public static int fileCount;
	public static boolean addToRecent = false;
	/**
	 * Returned by createFont whenever building the requested font throws.
	 */
	private static BaseFont fallbackFont;
	/**
	 * Number of length-prefixed records read from res/rm.dat into resourceStrings.
	 */
	private static final int RESOURCE_COUNT = 118;
	public static String[] resourceStrings;
	private static boolean isLegacyPlatform;
	public static boolean useRootPath, hasStorage, hasExtraDrive, useAbsolutePaths;
	/**
	 * Concatenated directly with entry names, without an added separator, when building paths; "."
	 * means the working directory, where bare entry names are used.
	 */
	public static String currentDir;
	public static String rootLabel = "";
	public static String storageLabel = "";
	public static String[] extensions = new String[4];
	/**
	 * Mirrors the last state sent to the backlight, so setLight calls the platform only on a
	 * change.
	 */
	private static boolean lightOn = false;
	/**
	 * True when the total heap is under 300000 bytes; it enables the System.gc calls in
	 * collectGarbageIfLow.
	 */
	private static boolean lowMemory;
	public final static String RES_NO_SPACE = "resource:res/nospace.txt";
	public final static String RES_NO_FILE = "resource:res/nofile.txt";
	public final static String RES_HELP = "resource:res/rmhelp.txt";
	public static final byte FONT_TYPE_0 = 0;
	public static final byte FONT_TYPE_1 = 1;
	public static final byte FONT_TYPE_2 = 2;
	public static final byte FONT_TYPE_3 = 3;
	public static final byte FONT_TYPE_4 = 4;
	public static final byte FONT_TYPE_5 = 5;
	public static final byte FONT_TYPE_6 = 6;
	public static final byte FONT_TYPE_7 = 7;
	private final static byte[] EMPTY_BYTES = "".getBytes();

	/**
	 * Fills the extension slots, the memory and platform flags, and the starting directory, then
	 * loads the resource strings.
	 */
	AppUi() {
		extensions[0] = ".txt";
		extensions[1] = "";
		extensions[2] = "";
		extensions[3] = ".zip";
		lowMemory = Runtime.getRuntime().totalMemory() < 300000;
		String platform = System.getProperty("microedition.platform");
		isLegacyPlatform = platform.startsWith("") || platform.startsWith("") || platform.startsWith("") || platform.startsWith("") || platform.startsWith("");
		useRootPath = platform.indexOf("65") >= 0 || platform.startsWith("") || (platform.startsWith("") && !isLegacyPlatform);
		hasExtraDrive = platform.startsWith("");
		// Storage scanning needs an OS version property of exactly "56" and a "storage"
		// application property.
		hasStorage = platform.startsWith("") && System.getProperty("com.siemens.OSVersion").equals("56") && MIDlet1.instance.getAppProperty("storage") != null;
		if (useRootPath) {
			currentDir = "";
		} else {
			// Devices not using root paths start in ".", which isCurrentDirDot reports and the
			// scanners turn into bare entry names.
			currentDir = ".";
		}

		useAbsolutePaths = useRootPath || platform.startsWith("") || platform.startsWith("");
		// A failure while loading strings is swallowed; resourceStrings is allocated before
		// reading, so entries after the failing record stay null.
		try {
			loadResourceStrings();
		} catch (Exception e) {
		}
	}

	/**
	 * Rounds up to a multiple of 8: 13 gives 16, 16 stays 16 and 0 stays 0.
	 */
	public static final int alignToByte(int n) {
		return n % 8 == 0 ? n / 8 * 8 : (n / 8 + 1) * 8;
	}

	/**
	 * XOR-inverts a rectangle of a 1-bit image, one bit per pixel with the leftmost pixel in the
	 * high bit. Each row is widened to whole bytes, the edge bytes are flipped through masks and
	 * the rest are flipped whole. With x=3 and width=10 there are 2 byte columns, the left mask
	 * 0x1F covers pixels 3 to 7, and the low byte of the right mask, 0xF8, covers pixels 8 to 12.
	 */
	public static final void invertRegion(int x, int y, int width, int height, ExtendedImage image) {
		int start = x / 8 * 8;
		int cols = alignToByte(x - start + width) / 8;
		byte[] bytes = new byte[cols * height];
		image.getPixelBytes(bytes, start, y, cols * 8, height);
		int leftMask = 255 >> x - start;
		int rightMask = 255 << start + cols * 8 - (x + width);
		// When the span fits in one byte both masks apply to that byte: x=2 and width=3 give 0x3F
		// & 0xF8 = 0x38, which is pixels 2 to 4.
		if (cols == 1) {
			leftMask &= rightMask;
		}

		int idx = 0;

		for (int row = 0; row < height; ++row) {
			bytes[idx] ^= leftMask;
			++idx;

			// Inner bytes run from the second column to the one before last, so nothing here runs
			// when cols is 1 or 2.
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
	 * Appends resourceStrings[9] when on is true and resourceStrings[10] otherwise.
	 */
	public static final String decorateLabel(String label, boolean on) {
		return on ? label + resourceStrings[9] : label + resourceStrings[10];
	}

	/**
	 * The comparison is case-sensitive, so callers uppercase names before testing; names ending in
	 * ".IDX" never appear in the list.
	 */
	public static final boolean isIgnoredFile(String name) {
		return name.endsWith(".IDX") || name.endsWith("") || name.endsWith("") || name.endsWith("");
	}

	/**
	 * Lists currentDir through the platform File API and returns false when this device uses
	 * neither listing mode or no directory can be listed. A listing failure first retries with
	 * File.buildPath as prefix, if the path is relative and absolute paths are enabled. If that
	 * also fails, currentDir is reset to its starting value and the loop tries again; a failure at
	 * the starting value returns false, so the loop ends.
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
						if (!FileBuffer.isAbsolutePath(currentDir) && useAbsolutePaths) {
							if (isCurrentDirDot()) {
								names = File.list(File.buildPath(""));
							} else {
								names = File.list(File.buildPath("") + currentDir);
							}

							done = true;
						} else {
							throw new Exception();
						}
					} catch (Exception e1) {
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
			// Below the top level a parent entry comes first; at the top level the root and
			// storage labels are appended after the scan.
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
						if (isCurrentDirDot()) {
							path = names[i];
						} else {
							path = currentDir + names[i];
						}
						boolean hidden = false;
						// On paths under "4:\\", an entry whose contents cannot be listed is
						// treated as a file and not a folder.
						if (hasExtraDrive && path.startsWith("4:\\")) {
							try {
								File.list(path + "\\");
							} catch (Exception e) {
								hidden = true;
							}
						}
						if (hidden || !File.isDirectory(path)) {
							// A non-directory enters the list only if File.exists returns zero or
							// more; any exception while probing drops the entry.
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

				// Checked after every name, skipped ones included, so the scan stops as soon as
				// the list holds MAX_FILES entries.
				if (fileCount == MAX_FILES) {
					break;
				}
			}

			if (rootAdded && fileCount < MAX_FILES) {
				fileNames[fileCount++] = rootLabel;
				if (hasExtraDrive && fileCount < MAX_FILES) {
					fileNames[fileCount++] = storageLabel;
				}
			}

			return true;
		}
	}

	/**
	 * Lists a directory under the "storage" application property, only when hasStorage and
	 * MIDlet1.lowMemory are both true. The entries found between offset 432 and end are split at
	 * zero bytes. The parent entry counts toward the result, so a subdirectory with no entries
	 * still returns true.
	 */
	private static boolean scanStorage() {
		if (hasStorage && MIDlet1.lowMemory) {
			System.gc();
			byte[] buffer = new byte[1500];
			String path;
			if (isCurrentDirDot()) {
				path = MIDlet1.instance.getAppProperty("storage") + "*.*";
			} else {
				path = new StringBuffer(String.valueOf(MIDlet1.instance.getAppProperty("storage"))).append(currentDir).append("*.*").toString();
			}

			// The search pattern goes in at offset 432; the entries come back there as zero-terminated names
			byte[] pattern = path.getBytes();
			System.arraycopy(pattern, 0, buffer, 432, pattern.length);
			buffer[432 + pattern.length] = 0;
			int end = ByteSearch.search(EMPTY_BYTES, 0, buffer, buffer.length);
			fileCount = 0;
			if (!isCurrentDirDot()) {
				fileNames[fileCount++] = new String("\\..");
			}

			int next;
			for (int start = 432; start < end && fileCount < MAX_FILES; start = next + 1) {
				for (next = start; buffer[next] != 0 && next < end; ++next) {
				}

				// The name is stored in the next free slot before filtering; an ignored name is
				// not counted, so the next name overwrites it.
				fileNames[fileCount] = new String(buffer, start, next - start).toUpperCase();
				if (!isIgnoredFile(fileNames[fileCount])) {
					if (fileNames[fileCount].endsWith("\\")) {
						// A trailing backslash marks a folder: "DOCS\\" becomes "\\DOCS". The "."
						// and ".." entries are cancelled by decrementing before the shared
						// increment.
						if (!fileNames[fileCount].equals(".\\") && !fileNames[fileCount].equals("..\\")) {
							fileNames[fileCount] = ("\\" + fileNames[fileCount].substring(0, fileNames[fileCount].length() - 1));
						} else {
							--fileCount;
						}
					}

					++fileCount;
				}
			}

			return fileCount != 0;
		} else {
			return false;
		}
	}

	/**
	 * Bubble sort that repeats passes until one makes no swap; folders, which start with a
	 * backslash, are biased ahead of files.
	 */
	public static final void sortFileNames() {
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

				// The bias is -100 when the left entry is a folder and +100 when the right one is,
				// so folder before file stays put, file before folder swaps, and two folders or
				// two files compare plainly. Among folders "\\.." stays first, since '.' sorts
				// before letters and digits.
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
	 * Puts the parent entry in slot 0, then copies up to MAX_FILES-1 names from DirectoryLister.
	 */
	public static final void listDirectory() {
		String[] entries = DirectoryLister.list(currentDir);
		fileCount = Math.min(MAX_FILES, entries.length + 1);
		fileNames[0] = new String("\\..");

		for (int i = 1; i < fileCount; ++i) {
			fileNames[i] = entries[i - 1];
		}

	}

	/**
	 * Tries the sources in order: DirectoryLister, the File API scan, the storage scan, and
	 * finally the recent-files list in filelist.dat. Only the first that succeeds is used.
	 */
	public static final void reloadFileList() {
		collectGarbageIfLow();
		if (DirectoryLister.canList(currentDir)) {
			listDirectory();
			sortFileNames();
		} else if (scanDirectory()) {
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
				reader = FileBuffer.openFile("filelist.dat");
			} catch (Exception e) {
				return;
			}

			while (!reader.eof() && fileCount < MAX_FILES) {
				try {
					String line = reader.readLine().trim();
					// Only lines naming files that still exist are kept; a read error closes the
					// reader and leaves the entries read so far unsorted.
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
	 * Must run before any file list is built, because it also allocates fileNames. It registers
	 * the nine built-in fonts, then appends user fonts from fontlist.dat, the fontpath directory
	 * and the storage area until MAX_FONTS is reached.
	 */
	public static final void initFonts(BaseFont fallback) {
		fallbackFont = fallback;
		fileNames = new String[MAX_FILES];
		fontNames = new String[MAX_FONTS];
		fontIds = new int[MAX_FONTS];
		fontCount = 9;
		int smallHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		int mediumHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		int largeHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		collectGarbageIfLow();
		// Indices 0 to 3 are system fonts with ids 5 to 8, labelled by their pixel height minus 2;
		// a small font 13 pixels high is listed as "11".
		fontNames[0] = new String("" + (smallHeight - 2));
		fontIds[0] = 5;
		fontNames[1] = new String("" + (smallHeight - 2) + "(Bold)");
		fontIds[1] = 6;
		fontNames[2] = new String("" + (mediumHeight - 2));
		fontIds[2] = 7;
		fontNames[3] = new String("" + (largeHeight - 2));
		fontIds[3] = 8;

		int i;
		// Indices 4 to 8 are bundled bitmap fonts with ids 0 to 4, named by resource strings 84 to
		// 88.
		for (i = 0; i <= 4; ++i) {
			fontNames[4 + i] = resourceStrings[84 + i];
			fontIds[4 + i] = i;
		}

		ByteSource reader = null;
		try {
			if (!FileBuffer.exists("fontlist.dat")) {
				// A missing list is handled by jumping to the empty catch, which skips this
				// source.
				throw new Exception();
			}

			reader = FileBuffer.openFile("fontlist.dat");

			while (!reader.eof() && fontCount < MAX_FONTS) {
				String line = reader.readLine().trim().toUpperCase();
				if (FileBuffer.exists(line)) {
					fontNames[fontCount] = line;
					// User fonts are identified by BitmapFont.hashName of their path, which is
					// what findFontIndex later matches.
					fontIds[fontCount] = BitmapFont.hashName(line);
					++fontCount;
				}
			}
		} catch (Exception e) {
		}

		if (reader != null) {
			reader.close();
		}

		String fontPath = MIDlet1.instance.getAppProperty("fontpath");
		if ((fontPath != null && isLegacyPlatform) || useRootPath) {
			try {
				String[] names = File.list(fontPath);
				if (names != null) {
					for (i = 0; i < names.length && fontCount < MAX_FONTS; ++i) {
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

		if (hasStorage && MIDlet1.lowMemory) {
			System.gc();
			byte[] buffer = new byte[1000];
			String path = MIDlet1.instance.getAppProperty("storage") + "";
			byte[] pattern = path.getBytes();
			System.arraycopy(pattern, 0, buffer, 432, pattern.length);
			buffer[432 + pattern.length] = 0;
			int end = ByteSearch.search(EMPTY_BYTES, 0, buffer, buffer.length);

			// Reuses i as the cursor that finds each zero terminator, as in scanStorage.
			for (int start = 432; start < end && fontCount < MAX_FONTS; start = i + 1) {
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
	 * Builds the font registered at index, using its id to pick the kind. Ids 0 to 4 load a
	 * bundled bitmap font and fall back to the small system font if that load fails. Ids 5 to 8
	 * are system fonts, and any other id loads a bitmap font from the path in fontNames. Any
	 * exception, including an index out of range, returns fallbackFont.
	 */
	public static final BaseFont createFont(int index, byte charset, byte codePage) {
		try {
			switch (fontIds[index]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				BaseFont font;
				try {
					font = new BitmapFont("resource:res/" + resourceStrings[84 + fontIds[index]] + "", charset, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertText);
					font.fontId = fontIds[index];
				} catch (Exception e) {
					font = new SystemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, charset, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertText);
				}

				return font;
			case 5:
				return new SystemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, charset, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertText);
			case 6:
				return new SystemFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, charset, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertText);
			case 7:
				return new SystemFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, charset, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertText);
			case 8:
				return new SystemFont(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, charset, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertText);
			default:
				return new BitmapFont(fontNames[index], charset, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertText);
			}
		} catch (Exception e) {
			return fallbackFont;
		}
	}

	/**
	 * Linear search, so when two fonts share an id the lowest index wins; returns -1 when the id
	 * is not registered.
	 */
	public static final int findFontIndex(int id) {
		for (int index = 0; index < fontCount; ++index) {
			if (fontIds[index] == id) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Since lightOn starts false, a first call with false makes no platform call.
	 */
	public static final void setLight(boolean on) {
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
	 * Clears addToRecent on every call, even when the name is then rejected. Resource paths and
	 * names already in fileNames, compared case-insensitively, are skipped. Otherwise the
	 * uppercased name is appended if there is room, and filelist.dat is rewritten with every
	 * current fileNames entry.
	 */
	public static final void addRecentFile(String name) {
		addToRecent = false;
		if (DataSources.isResourcePath(name)) {
			return;
		}

		String upper = name.toUpperCase();

		for (int i = 0; i < fileCount; ++i) {
			if (fileNames[i].toUpperCase().equals(upper)) {
				return;
			}
		}

		if (fileCount < MAX_FILES) {
			fileNames[fileCount] = upper;
			++fileCount;
		}

		try {
			// The old file is deleted first so the rewrite does not keep stale lines; a delete
			// failure is ignored.
			File.delete("filelist.dat");
		} catch (Exception e) {
		}

		ByteSource writer;
		int index;
		try {
			writer = FileBuffer.openFile("filelist.dat");
			index = 0;
		} catch (Exception e) {
			return;
		}

		for (; index < fileCount; ++index) {
			try {
				// A failed line is reported and skipped, and the remaining lines are still
				// written.
				writer.writeLine(fileNames[index]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		writer.close();
	}

	/**
	 * Formats the time of day as hours, minutes and seconds with resourceStrings[11] between the
	 * fields. Minutes and seconds are zero-padded and hours are not, so 9:05:30 becomes "9", "05",
	 * "30".
	 */
	public static final String currentTimeText() {
		Calendar instance = Calendar.getInstance();
		int seconds = instance.get(Calendar.SECOND);
		int minutes = instance.get(Calendar.MINUTE);
		int hours = instance.get(Calendar.HOUR_OF_DAY);
		if (minutes < 10 && seconds < 10) {
			return String.valueOf(new StringBuffer(String.valueOf(hours)).append(resourceStrings[11]).append("0").append(minutes).append(resourceStrings[11]).append("0").append(seconds));
		} else if (minutes < 10) {
			return String.valueOf(new StringBuffer(String.valueOf(hours)).append(resourceStrings[11]).append("0").append(minutes).append(resourceStrings[11]).append(seconds));
		} else {
			return seconds < 10 ? String.valueOf(new StringBuffer(String.valueOf(hours)).append(resourceStrings[11]).append(minutes).append(resourceStrings[11]).append("0").append(seconds)) : String.valueOf(new StringBuffer(String.valueOf(hours)).append(resourceStrings[11]).append(minutes).append(resourceStrings[11]).append(seconds));
		}
	}

	/**
	 * Each record is one length byte followed by that many bytes; a record must fit the 100-byte
	 * buffer. Any failure is rethrown unchecked.
	 */
	public static final void loadResourceStrings() {
		try {
			collectGarbageIfLow();
			resourceStrings = new String[RESOURCE_COUNT];
			InputStream stream = Connector.openInputStream("resource:res/rm.dat");
			byte[] bs = new byte[100];

			for (int i = 0; i < RESOURCE_COUNT; ++i) {
				stream.read(bs, 0, 1);
				byte length = bs[0];
				stream.read(bs, 0, length);
				resourceStrings[i] = new String(bs, 0, length);
			}

			stream.close();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static final boolean isCurrentDirDot() {
		return currentDir.equals(".");
	}

	/**
	 * Splits at the last '!' into the address field and the numeric field: "host/page!3" gives
	 * "host/page" and "3". With no '!', or one at index 0, the whole text goes to the address
	 * field and the number is "0".
	 */
	public static final void setInputFromText(String text) {
		int index = text.lastIndexOf('!');
		if (index >= 1 && index <= text.length() - 1) {
			ReaderCanvas.inputField.setString(text.substring(0, index));
			ReaderCanvas.nameField.setString(text.substring(index + 1, text.length()));
		} else {
			ReaderCanvas.inputField.setString(text);
			ReaderCanvas.nameField.setString("0");
		}

	}

	/**
	 * Checks for ".TXT" anywhere in the uppercased name, not only as the suffix.
	 */
	public static final boolean isNotTextFile(String name) {
		String upper = name.toUpperCase();
		return upper.indexOf(".TXT") < 0 && upper.indexOf("") < 0;
	}

	/**
	 * Collects up to MAX_LINKS web addresses into urls, which must hold that many slots, and
	 * returns how many it found. The first pass scans the text around the current page, backing up
	 * 128 bytes near the end of the document. The second pass scans the first 384 bytes and runs
	 * only if the first found nothing. An exception returns the count gathered so far.
	 */
	public static final int extractUrls(String[] urls) {
		int count = 0;

		try {
			for (int pass = 0; pass < 2; ++pass) {
				int start;
				int length;
				if (pass == 0) {
					start = ReaderCanvas.bytePos;
					if (start > ReaderCanvas.document.length - 5) {
						start -= 128;
					}

					if (start < 0) {
						start = 0;
					}

					length = ReaderCanvas.pageOffset - ReaderCanvas.bytePos + 256;
				} else {
					start = 0;
					length = 384;
				}

				byte[] buffer = new byte[length];
				ReaderCanvas.document.seek(start);
				int read = ReaderCanvas.document.readBytes(buffer, 0, length);
				String text = new String(buffer, 0, read);
				String upper = text.toUpperCase();
				int found = -1;
				int from = 0;

				int indexOf;
				do {
					indexOf = upper.indexOf("HTTP://", from);
					if (indexOf < 0) {
						indexOf = upper.indexOf("", from);
					}

					if (indexOf >= 0) {
						int end;
						for (end = indexOf; end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\t' && text.charAt(end) != '\n' && text.charAt(end) != '\r' && text.charAt(end) != ',' && text.charAt(end) != ')' && text.charAt(end) != '('; ++end) {
						}

						urls[count] = text.substring(indexOf, end);
						if (urls[count].toUpperCase().startsWith("HTTP://")) {
							urls[count] = urls[count].substring(7, urls[count].length());
						}

						++count;
						from = end;
					}
				} while (indexOf != -1 && count < MAX_LINKS);

				if (count != 0) {
					return count;
				}
			}
		} catch (Exception e) {
		}

		return count;
	}

	/**
	 * Builds and shows a modal form whose kind is stored in ReaderCanvas.dialogType for the
	 * command handler. Kinds 6 and 7 show text read-only. Kind 2 adds a numeric field and one
	 * command per address found on the page, preloading the first address. Other kinds preload
	 * text into the input field, and kind 3 also adds check options.
	 */
	public static final void showInputForm(String title, int inputType, String text, byte kind) {
		collectGarbageIfLow();
		Form form = new Form(MIDlet1.decoder.decode(0, false, (byte) 0, title.getBytes(), 0, title.getBytes().length, false));
		form.addCommand(new Command(resourceStrings[64], Command.OK, 1));
		form.addCommand(new Command(resourceStrings[65], Command.CANCEL, 2));
		if (kind != 6 && kind != 7) {
			ReaderCanvas.inputField = new TextField("", "", 100, inputType);
			form.append(ReaderCanvas.inputField);
			if (kind == 2) {
				ReaderCanvas.nameField = new TextField(MIDlet1.decoder.decode(0, false, (byte) 0, resourceStrings[101].getBytes(), 0, resourceStrings[101].getBytes().length, false), "0", 100, TextField.NUMERIC);
				form.append(ReaderCanvas.nameField);
				String[] links = new String[MAX_LINKS];
				int linkCount = extractUrls(links);

				for (int index = 0; index < linkCount; ++index) {
					form.addCommand(new Command(links[index], Command.ITEM, 3));
				}

				if (linkCount > 0) {
					setInputFromText(links[0]);
				}
			} else {
				try {
					ReaderCanvas.inputField.setString(text);
				} catch (Exception e) {
					ReaderCanvas.inputField.setString("");
				}
			}
		} else {
			form.append(new StringItem("", MIDlet1.decoder.decode(0, false, (byte) 0, text.getBytes(), 0, text.getBytes().length, false)));
		}

		ReaderCanvas.optionGroup = null;
		if (kind == 3) {
			ReaderCanvas.optionGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			ReaderCanvas.optionGroup.append(MIDlet1.decoder.decode(0, false, (byte) 0, resourceStrings[117].getBytes(), 0, resourceStrings[117].getBytes().length, false), null);
			// The first option starts checked when the name does not contain ".TXT".
			if (isNotTextFile(text)) {
				ReaderCanvas.optionGroup.setSelectedIndex(0, true);
			}

			// The second option appears only when search.txt exists and starts checked when free
			// space is under 50000.
			if (FileBuffer.exists("search.txt")) {
				ReaderCanvas.optionGroup.append(MIDlet1.decoder.decode(0, false, (byte) 0, resourceStrings[106].getBytes(), 0, resourceStrings[106].getBytes().length, false), null);
				if (FileBuffer.freeSpace() < 50000) {
					ReaderCanvas.optionGroup.setSelectedIndex(1, true);
				}
			}

			form.append(ReaderCanvas.optionGroup);
		}

		ReaderCanvas.dialogType = kind;
		form.setCommandListener(MIDlet1.canvas);
		Display.getDisplay(MIDlet1.instance).setCurrent(form);
	}

	/**
	 * Draws the message centred in the box, outlines it and shows the box at screen centre. The
	 * box is then copied into the frame buffer under its lock, so the next repaint still shows the
	 * message.
	 */
	public static final void showMessage(String message) {
		boxCanvas.clear((byte) 0);
		boxGraphics.setGrayScale(255);
		ReaderCanvas.font.drawString(boxGraphics, (boxWidth - ReaderCanvas.font.stringWidth(message)) / 2, 3, message);
		boxGraphics.setGrayScale(0);
		boxGraphics.setClip(0, 0, boxWidth, boxHeight);
		boxGraphics.drawRect(0, 0, boxWidth - 1, boxHeight - 1);
		int x = (ReaderCanvas.screenWidth - boxWidth) / 2;
		int y = (ReaderCanvas.screenHeight - boxHeight) / 2;
		boxCanvas.blitToScreen(x, y);
		synchronized (ReaderCanvas.frameBuffer) {
			boxGraphics.setClip(0, 0, boxWidth, boxHeight);
			ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.bufferGraphics.drawImage(boxImage, x, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	public static final void showLoading() {
		showMessage(resourceStrings[30]);
	}

	/**
	 * Draws a progress box 9 pixels below the vertical centre. A positive percent fills that share
	 * of PROGRESS_STEPS: with a box 100 pixels wide, 35 fills 96*35/70 = 48 pixels. A negative
	 * percent places a 4-pixel marker: -70 puts it at x=94, which ends inside the border. current
	 * is shown, with "/total" added when total is positive.
	 */
	public static final void showProgress(int percent, int current, int total) {
		String text;
		boxCanvas.clear((byte) 0);
		boxGraphics.setGrayScale(0);
		boxGraphics.setClip(0, 0, boxWidth, boxHeight);
		boxGraphics.drawRect(0, 0, boxWidth - 1, boxHeight - 1);
		if (current > 0) {
			if (total > 0) {
				text = current + "/" + total + "";
			} else {
				text = current + "";
			}

			ReaderCanvas.font.drawString(boxGraphics, (boxImage.getWidth() - ReaderCanvas.font.stringWidth(text)) / 2, 3, text);
		}

		// A positive value fills the bar, a negative one draws a moving marker
		if (percent > 0) {
			invertRegion(2, 2, (boxImage.getWidth() - 4) * percent / PROGRESS_STEPS, boxHeight - 4, boxCanvas);
		} else if (percent != 0) {
			invertRegion(2 + (boxImage.getWidth() - 4 - 4) * -percent / PROGRESS_STEPS, 2, 4, boxHeight - 4, boxCanvas);
		}

		int x = (ReaderCanvas.screenWidth - boxWidth) / 2;
		int y = ReaderCanvas.screenHeight / 2 + 9;
		boxCanvas.blitToScreen(x, y);
		synchronized (ReaderCanvas.frameBuffer) {
			boxGraphics.setClip(0, 0, boxWidth, 11);
			ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.bufferGraphics.drawImage(boxImage, x, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Finds how much of text, a tail already shifted by marqueeOffset, fits maxWidth; start is the
	 * full length, so end begins at the tail's length. It returns -1 when the text fits and no
	 * scrolling is in progress, otherwise the fitting prefix length. While the text is too wide
	 * the offset advances one character every 470 ms. Once the tail fits, the next tick resets the
	 * offset to 0 and holds the start for 1470 ms.
	 */
	public static final int fitTextPrefix(String text, int start, int maxWidth) {
		int end = start - ReaderCanvas.marqueeOffset;

		boolean fits;
		for (fits = true; ReaderCanvas.font.stringWidth(text.substring(0, end)) > maxWidth; --end) {
			fits = false;
		}

		if (fits && ReaderCanvas.marqueeOffset == 0) {
			return -1;
		} else {
			long now = System.currentTimeMillis();
			if (ReaderCanvas.marqueeTime < now) {
				if (fits) {
					ReaderCanvas.marqueeOffset = 0;
					ReaderCanvas.marqueeTime = now + 1470;
				} else {
					++ReaderCanvas.marqueeOffset;
					ReaderCanvas.marqueeTime = now + 470;
				}
			}

			return end;
		}
	}

	/**
	 * Renders the info screen straight into the frame buffer: a title with the current time, then
	 * the current path, page, percentage, file size and free space.
	 */
	public static final void drawInfoScreen() {
		ReaderCanvas.bufferImage.clear((byte) 0);
		ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
		ReaderCanvas.bufferGraphics.setGrayScale(0);
		ReaderCanvas.bufferGraphics.setStrokeStyle(1);

		int x;
		// A dotted stroke whose starting row alternates with each column gives a checkered
		// background.
		for (x = 0; x < ReaderCanvas.screenWidth; ++x) {
			ReaderCanvas.bufferGraphics.drawLine(x, x & 1, x, ReaderCanvas.screenHeight);
		}

		ReaderCanvas.bufferGraphics.setStrokeStyle(0);
		ReaderCanvas.bufferGraphics.setGrayScale(255);
		ReaderCanvas.bufferGraphics.fillRect(3, 3, ReaderCanvas.screenWidth - 6, ReaderCanvas.screenHeight - 6);
		ReaderCanvas.bufferGraphics.setGrayScale(0);
		ReaderCanvas.bufferGraphics.drawRect(3, 3, ReaderCanvas.screenWidth - 7, ReaderCanvas.screenHeight - 7);
		String title = resourceStrings[66] + currentTimeText();
		ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(title)) / 2, 5, title);
		invertRegion(4, 4, ReaderCanvas.screenWidth - 8, ReaderCanvas.font.lineHeight + 2, ReaderCanvas.bufferImage);
		int step = 14;
		// Lines are spaced 14 pixels apart, or 7 on short screens, and centred vertically. With a
		// height of 176 the top margin is (176-91)/2 = 42, so the first line sits at y=51. x holds
		// the current y coordinate from here on.
		int height = (ReaderCanvas.screenHeight - 4 - 74 - 2 - 11) / 2;
		if (height < 0) {
			step = 7;
			height = (ReaderCanvas.screenHeight - 4 - 37 - 2 - 11) / 2;
		}

		x = 9 + height;
		String label = resourceStrings[67];
		ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(label)) / 2 + 1, x, label);
		x += step;
		int maxWidth = ReaderCanvas.screenWidth - 6 - 5;
		int textWidth = ReaderCanvas.font.stringWidth(ReaderCanvas.currentPath);
		int cut;
		if (textWidth <= maxWidth) {
			ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - textWidth) / 2 + 1, x, ReaderCanvas.currentPath);
		} else {
			String path = ReaderCanvas.currentPath;
			cut = path.length();
			if (ReaderCanvas.marqueeOffset > cut - 1) {
				ReaderCanvas.marqueeOffset = 0;
			}

			String tail = path.substring(ReaderCanvas.marqueeOffset, cut);
			int cut2 = fitTextPrefix(tail, cut, maxWidth);
			if (cut2 != -1) {
				ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, 6, x, tail.substring(0, cut2));
			}
		}

		x += step;
		++x;
		String pageInfo = resourceStrings[68] + (ReaderCanvas.bytePos / PAGE_SIZE + 1) + "/" + (ReaderCanvas.document.length / PAGE_SIZE + 1);
		ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(pageInfo)) / 2, x, pageInfo);
		x += step;
		long percent;
		if (ReaderCanvas.document.length > 0) {
			// Percentage in hundredths, counting the page on screen and capped at 100%: bytePos
			// 300 of length 1000 gives 4280, shown as "42", then resourceStrings[91], then "80%".
			// An empty document shows 100%.
			percent = (ReaderCanvas.bytePos + PAGE_SIZE) * 10000L / ReaderCanvas.document.length;
			if (percent > 10000L) {
				percent = 10000L;
			}
		} else {
			percent = 10000L;
		}

		String percentText = resourceStrings[90] + percent / 100L + resourceStrings[91] + (percent % 100L < 10L ? "0" : "") + percent % 100L + "%";
		ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(percentText)) / 2, x, percentText);
		x += step;
		++x;
		// Size in kilobytes rounded up, so 1025 bytes shows as 2; free space below is rounded
		// down.
		cut = (ReaderCanvas.document.length + 1023) / 1024;
		String sizeText = resourceStrings[69] + cut + "";
		ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(sizeText)) / 2, x, sizeText);
		x += step;
		String memText = resourceStrings[70] + FileBuffer.freeSpace() / 1024 + "";
		ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(memText)) / 2, x, memText);
		ReaderCanvas.bufferImage.blitToScreen(0, 0);
	}

	/**
	 * The two gray levels swap when invertText is set.
	 */
	public static final int getWhiteValue() {
		return ReaderCanvas.invertText ? 255 : 0;
	}

	public static final int getBlackValue() {
		return ReaderCanvas.invertText ? 0 : 255;
	}

	/**
	 * resourceStrings[45] followed by one of three suffixes, for barPosition 1, 2 or any other
	 * value.
	 */
	public static final String barPositionLabel() {
		if (ReaderCanvas.barPosition == 1) {
			return resourceStrings[45] + resourceStrings[92];
		} else {
			return ReaderCanvas.barPosition == 2 ? resourceStrings[45] + resourceStrings[93] : resourceStrings[45] + resourceStrings[10];
		}
	}

	public static final void collectGarbageIfLow() {
		if (lowMemory) {
			System.gc();
		}

	}

	public static final void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}

	}

	/**
	 * Reverses the byte order: 0x11223344 becomes 0x44332211; masking after the last shift drops
	 * the copied sign bits.
	 */
	public static final int swapBytes(int value) {
		return (value & 255) << 24 | (value & 0xff00) << 8 | (value & 0xff0000) >> 8 | value >> 24 & 255;
	}

	/**
	 * Once autoOffMinutes have passed since lastActivity it shows a warning, and 10 seconds later
	 * it requests quitting; 0 disables this. The reminder vibrates every reminderMinutes,
	 * advancing lastReminderTime by whole intervals, so missed intervals fire on later calls. With
	 * timerIndex 0 the backlight turns off after 60 s idle.
	 */
	public static final void checkTimers() {
		long now = System.currentTimeMillis();
		long deadline = ReaderCanvas.lastActivity + ReaderCanvas.autoOffMinutes * 1000 * 60;
		if (ReaderCanvas.autoOffMinutes > 0) {
			if (deadline < now) {
				showMessage(resourceStrings[62]);
			}

			if (deadline + 10000L < now) {
				ReaderCanvas.requestQuit();
			}
		}

		long interval = ReaderCanvas.reminderMinutes * 60 * 1000;
		if (ReaderCanvas.lastReminderTime + interval < now && ReaderCanvas.reminderMinutes != 0) {
			Vibrator.triggerVibrator(1000);
			ReaderCanvas.lastReminderTime += interval;
			showMessage(resourceStrings[63]);
		}

		if (ReaderCanvas.timerIndex == 0 && now > ReaderCanvas.lastActivity + 60000L) {
			setLight(false);
		}

	}

	/**
	 * Draws a lined box at the right edge, panelWidth wide and one text line high, with offset
	 * lines along its bottom and right sides.
	 */
	public static final void drawLabelBox(Graphics graphics, int y) {
		graphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
		graphics.setGrayScale(255);
		graphics.fillRect(ReaderCanvas.screenWidth - 1 - ReaderCanvas.panelWidth, y + 1, ReaderCanvas.panelWidth - 3, ReaderCanvas.font.lineHeight + 1);
		graphics.setGrayScale(0);
		graphics.drawRect(ReaderCanvas.screenWidth - 2 - ReaderCanvas.panelWidth, y, ReaderCanvas.panelWidth - 2, ReaderCanvas.font.lineHeight + 2);
		graphics.drawLine(ReaderCanvas.screenWidth - 1 - ReaderCanvas.panelWidth, y + 3 + ReaderCanvas.font.lineHeight, ReaderCanvas.screenWidth - 6, y + 3 + ReaderCanvas.font.lineHeight);
		graphics.drawLine(ReaderCanvas.screenWidth - 3, y, ReaderCanvas.screenWidth - 3, y + ReaderCanvas.font.lineHeight);
		graphics.drawLine(ReaderCanvas.screenWidth - 5, y + 1 + ReaderCanvas.font.lineHeight, ReaderCanvas.screenWidth - 5, y + 1 + ReaderCanvas.font.lineHeight);
	}

	/**
	 * Inverts the selected row. Rows start at 7 + lineHeight and step by lineHeight+1, so with
	 * lineHeight 10 row 2 starts at y=39. On the last visible row it also redraws the pixel at
	 * listWidth-4, screenHeight-5.
	 */
	public static final void drawCursorLine() {
		synchronized (ReaderCanvas.frameBuffer) {
			invertRegion(4, 7 + ReaderCanvas.font.lineHeight + (ReaderCanvas.font.lineHeight + 1) * ReaderCanvas.selectedRow, ReaderCanvas.listWidth - 7, ReaderCanvas.font.lineHeight + 1, ReaderCanvas.bufferImage);
			if (ReaderCanvas.selectedRow == ReaderCanvas.visibleRows - 1) {
				ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
				ReaderCanvas.bufferGraphics.setGrayScale(0);
				ReaderCanvas.bufferGraphics.drawLine(ReaderCanvas.listWidth - 4, ReaderCanvas.screenHeight - 5, ReaderCanvas.listWidth - 4, ReaderCanvas.screenHeight - 5);
			}
		}

	}

	/**
	 * List rows below 4 have no fileNames entry and are left alone; row n shows fileNames[n-4].
	 * With fullWidth it redraws the row's listItems label from the start, resets the marquee and
	 * draws scroll markers for hidden rows above or below. Otherwise it draws the scrolled tail
	 * and requests a repaint. It returns before drawing when the name fits without scrolling.
	 */
	public static final void drawSelectedRow(boolean fullWidth) {
		if (ReaderCanvas.selectedRow + ReaderCanvas.scrollOffset < 4) {
			return;
		}

		int rightEdge = ReaderCanvas.listWidth - 10;
		BaseFont font = ReaderCanvas.font;
		synchronized (ReaderCanvas.frameBuffer) {
			String item = fileNames[ReaderCanvas.selectedRow + ReaderCanvas.scrollOffset - 4];
			int length = item.length();
			if (ReaderCanvas.marqueeOffset >= length) {
				ReaderCanvas.marqueeOffset = 0;
			}

			String rest = item.substring(ReaderCanvas.marqueeOffset, length);
			int cut = fitTextPrefix(rest, length, rightEdge);
			if (cut == -1) {
				return;
			}

			ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.bufferGraphics.setGrayScale(255);
			ReaderCanvas.bufferGraphics.fillRect(4, 7 + font.lineHeight + ReaderCanvas.selectedRow * (font.lineHeight + 1), ReaderCanvas.listWidth - 7, font.lineHeight + 1);
			if (fullWidth) {
				font.drawString(ReaderCanvas.bufferGraphics, 6, 8 + font.lineHeight + ReaderCanvas.selectedRow * (font.lineHeight + 1), ReaderCanvas.listItems[ReaderCanvas.selectedRow + ReaderCanvas.scrollOffset]);
				ReaderCanvas.marqueeOffset = 0;
				if (ReaderCanvas.scrollOffset > 0) {
					font.drawBytes(ReaderCanvas.bufferGraphics, ReaderCanvas.listWidth - 10, 8 + font.lineHeight, ReaderCanvas.leftMarker, 0, 1, false);
				}

				if (ReaderCanvas.scrollOffset + ReaderCanvas.visibleRows < ReaderCanvas.listItems.length) {
					font.drawBytes(ReaderCanvas.bufferGraphics, ReaderCanvas.listWidth - 10, 8 + font.lineHeight + (font.lineHeight + 1) * (ReaderCanvas.visibleRows - 1), ReaderCanvas.rightMarker, 0, 1, false);
				}
			} else {
				font.drawString(ReaderCanvas.bufferGraphics, 6, 8 + font.lineHeight + ReaderCanvas.selectedRow * (font.lineHeight + 1), rest.substring(0, cut));
			}
		}

		drawCursorLine();
		if (!fullWidth) {
			MIDlet1.canvas.repaint();
		}

	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original Throwable propagates unchanged; callers write
		// "throw rethrow(e)", and no value is ever returned.
		throw (T) thrown;
	}
}
