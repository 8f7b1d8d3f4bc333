/*
 * Static helpers for a MIDP reader app. They load the string table in resources from res/rm.dat,
 * build the font list and create font renderers, and list and sort stored file names. They also
 * build input forms, and draw message boxes, progress bars, an info screen and list rows into
 * ReaderCanvas's shared off-screen buffer. The drawing methods that touch bufferImage lock it
 * while painting into bufferGraphics, and several then call repaint and serviceRepaints on
 * MIDlet1.canvas. Construction loads resources. setupFonts reads resources[84..88] and allocates
 * fileNames, fontNames and fontIds, so it must run before createFont, findFontIndex and
 * refreshFileList. fitIndex and ReaderCanvas.marqueeOffset scroll over-long text step by step for
 * both drawInfoScreen and drawListItem.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class AppUtil {

	public static final byte MODE_NONE  =0;
	public static final byte MODE_LIST  =1;
	public static final byte MODE_SEARCH=2;

	/**
	 * Byte count used as the page unit by findUrls and by the page number and percentage in
	 * drawInfoScreen.
	 */
	public static final int PAGE_SIZE=128;
	/**
	 * drawProgress scales its progress argument against this value, so a progress of 70 fills the
	 * whole bar.
	 */
	public static final int PROGRESS_RANGE=70;

	private final static byte MAX_FONTS=20;
	private final static byte MAX_FILES=40;
	/**
	 * Caps the matches array built in showInputForm and the number of URLs findUrls collects.
	 */
	private final static byte MAX_URLS=10;

	/**
	 * Size of the centered box drawn by showMessage and of the bar drawn by drawProgress; both are
	 * read here but assigned outside this class.
	 */
	public static int boxWidth;
	public static int boxHeight;
	/**
	 * fontNames and fontIds are parallel arrays, and only the first fontCount entries are filled
	 * by setupFonts.
	 */
	public static String fontNames[];
	public static int fontIds[];
	public static int fontCount;

	public static String fileNames[];
	public static int fileCount;

	public static boolean active=false;

	/**
	 * Returned by createFont whenever building the requested font throws.
	 */
	private static FontBase fallbackFont;

	/**
	 * rm.dat is read as exactly this many entries, in order, and the indices used throughout this
	 * class refer to that order.
	 */
	private static final int RESOURCE_COUNT=118;
	public static String resources[];

	public static String rootPath;
	public static String fileExtensions[] = new String[4];

	/**
	 * Last state passed to the lights, so setBacklight can skip repeated calls.
	 */
	private static boolean lightsOn      =false;
	/**
	 * When set, collectIfLowMemory runs the garbage collector before large allocations.
	 */
	private static boolean lowMemory;

	public final static String NO_SPACE_PATH="resource:res/nospace.txt";
	public final static String NO_FILE_PATH ="resource:res/nofile.txt";
	public final static String RM_HELP_PATH ="resource:res/rmhelp.txt";

	/**
	 * Codes 0 to 4 select bitmap fonts named by resources[84..88], 5 to 7 select system fonts, and
	 * the literal 8 used in setupFonts and createFont selects the large system font.
	 */
	public static final byte FONT_SANS8=0;
	public static final byte FONT_SANS10=1;
	public static final byte FONT_BOLD8=2;
	public static final byte FONT_SANS12=3;
	public static final byte FONT_SANS16=4;
	public static final byte FONT_SYSTEM_SMALL=5;
	public static final byte FONT_SYSTEM_BOLD=6;
	public static final byte FONT_SYSTEM_MEDIUM=7;

	/**
	 * Any exception while loading is ignored, so entries of resources that were not yet read stay
	 * null.
	 */
	AppUtil() {
		fileExtensions[0]=".txt";
		fileExtensions[1]=".pdb";
		fileExtensions[2]=".prc";
		fileExtensions[3]=".zip";

		// Heaps under 300000 bytes in total switch on the extra garbage collection.
		lowMemory=Runtime.getRuntime().totalMemory()<300000;

		rootPath=".";

		try {
			loadResources();
		} catch (Exception e) {
		}
	}

	/**
	 * Rounds a non-negative x up to a multiple of 8; for example 13 gives 16 and 16 stays 16.
	 */
	public static final int roundUpToEight(int x) {
		if ((x%8)==0) {
			return (x/8)*8;
		} else {
			return ((x/8)+1)*8;
		}
	}

	/**
	 * Same rounding for any positive multiple; for example value 24 with multiple 16 gives 32. A
	 * multiple of 0 throws ArithmeticException.
	 */
	public static final int roundUpTo(int value, int multiple) {
		if ((value%multiple)==0) {
			return (value/multiple)*multiple;
		} else {
			return ((value/multiple)+1)*multiple;
		}
	}

	//bits per pixel used for the pixel buffer of a native format
	private static int bitsPerPixel(int format) {
		// Formats not listed return 0, which sends invertRegion down the byte path with a
		// zero-length buffer.
		switch (format) {
			case com.nokia.mid.ui.DirectGraphics.TYPE_BYTE_1_GRAY:
			case com.nokia.mid.ui.DirectGraphics.TYPE_BYTE_1_GRAY_VERTICAL:
				return 1;
			case com.nokia.mid.ui.DirectGraphics.TYPE_BYTE_2_GRAY:
				return 2;
			case com.nokia.mid.ui.DirectGraphics.TYPE_BYTE_4_GRAY:
			case com.nokia.mid.ui.DirectGraphics.TYPE_BYTE_332_RGB:
			case com.nokia.mid.ui.DirectGraphics.TYPE_BYTE_8_GRAY:
				return 8;
			case com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_4444_ARGB:
			case com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_444_RGB:
			case com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_555_RGB:
			case com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_565_RGB:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * Reads the rectangle in the display's native pixel format through DirectGraphics, flips every
	 * bit of every element, and writes the result back to the same place.
	 */
	public static final void invertRegion(int x, int y, int width, int height, Graphics g, com.nokia.mid.ui.DirectGraphics directGraphics) {

		// The clip runs from the origin to the rectangle's far corner, so the whole rectangle lies
		// inside it.
		g.setClip(0, 0, x+width, y+height);

		int format=directGraphics.getNativePixelFormat();
		int bpp   =bitsPerPixel(format);

		// 4444 ARGB pixels are read and written as 444 RGB instead.
		if (format==com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_4444_ARGB) {
			format=com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_444_RGB;
		}

		if (bpp>8) {
			// Buffer length is the bit count divided into 16-bit elements; for example a 10 by 8
			// region at 16 bits gives 1280 bits, which is 80 shorts.
			int size=roundUpTo(width*height*bpp, 16)/16;
			short buffer[]=new short[size];

			directGraphics.getPixels(buffer, 0, width, x, y, width, height, format);

			for (int i=0;i<size;i++) {
				buffer[i]^=0xFFFF;
			}

			for (int i=0;i<size;i++) {
				// After the inversion, the top four bits of each 444 value are set again.
				if (format==com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_444_RGB) buffer[i]|=0xF000;
			}

			directGraphics.drawPixels(buffer, false, 0, width, x, y, width, height, 0, format);
		} else {
			// The byte buffer is sized from the bit count rounded up to a multiple of 8; for
			// example 10 by 8 pixels at 1 bit gives 80.
			int size=roundUpToEight(width*height*bpp);
			byte buffer[]=new byte[size];

			directGraphics.getPixels(buffer, null, 0, width, x, y, width, height, format);

			for (int i=0;i<size;i++) {
				buffer[i]^=0xFF;
			}

			directGraphics.drawPixels(buffer, null, 0, width, x, y, width, height, 0, format);
		}
	}

	/**
	 * Appends resources[9] when on is true and resources[10] otherwise.
	 */
	public static final String appendSuffix(String label, boolean on) {
		if (on) {
			return label+resources[9];
		} else {
			return label+resources[10];
		}
	}

	/**
	 * The comparison is case-sensitive, so only upper-case extensions match.
	 */
	public static final boolean isDatabaseFile(String name) {
		return (name.endsWith(".IDX") ||
				name.endsWith(".IDY") ||
				name.endsWith(".DAT") ||
				name.endsWith(".FNT"));
	}

	//bubble sort; names starting with a backslash come first
	public static final void sortFileNames() {
		boolean notSorted;
		int p1;
		int p2;

		notSorted=true;

		// Passes repeat until one pass makes no swap.
		while (notSorted) {
			notSorted=false;

			for (int i=0;i<fileCount-1;i++) {
				// The biases make names that start with a backslash sort ahead of the others. For
				// "a" followed by a backslash name whose next letter is b, compareTo gives
				// 97-92=5, the right-hand bias adds 100, and the total of 105 causes a swap. When
				// both names start with a backslash the biases cancel and plain order applies.
				if (fileNames[i].startsWith("\\")) {
					p1=-100;
				} else {
					p1=0;
				}

				if (fileNames[i+1].startsWith("\\")) {
					p2=100;
				} else {
					p2=0;
				}

				if (fileNames[i].compareTo(fileNames[i+1])+p1+p2>0) {
					String s=fileNames[i];
					fileNames[i]=fileNames[i+1];
					fileNames[i+1]=s;

					notSorted=true;
				}
			}
		}
	}

	/**
	 * listFiles fills at most MAX_FILES names and returns how many it stored, and the list is then
	 * sorted. fileNames must already be allocated by setupFonts.
	 */
	public static final void refreshFileList() {
		fileCount=RecordStoreFile.listFiles(fileNames, MAX_FILES);
		sortFileNames();
	}

	/**
	 * Builds a 9-entry font list. Entries 0 to 3 are system fonts labelled "Std" with the font
	 * height minus 2, so a small font 12 pixels high is listed as "Std 10". Entries 4 to 8 are the
	 * five bitmap fonts with ids 0 to 4.
	 */
	public static final void setupFonts(FontBase font) {
		fallbackFont=font;

		fileNames=new String[MAX_FILES];
		fontNames=new String[MAX_FONTS];
		fontIds=new int  [MAX_FONTS];

		fontCount=9;

		int smallHeight=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL          ).getHeight();
		int mediumHeight=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM         ).getHeight();
		int largeHeight=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE          ).getHeight();

		collectIfLowMemory();

		fontNames[0]=new String("Std "+ String.valueOf(smallHeight-2));
		fontIds[0]=FONT_SYSTEM_SMALL;
		fontNames[1]=new String("Std "+ String.valueOf(smallHeight-2)+"(Bold)");
		fontIds[1]=FONT_SYSTEM_BOLD;
		fontNames[2]=new String("Std "+ String.valueOf(mediumHeight-2));
		fontIds[2]=FONT_SYSTEM_MEDIUM;
		fontNames[3]=new String("Std "+ String.valueOf(largeHeight-2));
		// createFont treats this literal id as the large system font.
		fontIds[3]=8;

		for (int i=0;i<5;i++) {
			fontNames[i+4]=resources[84+i];
			fontIds[i+4]=i;
		}
	}

	/**
	 * Plays a 1000 Hz tone for 200 ms, waits 500 ms before releasing the sound, and ignores any
	 * error.
	 */
	public static final void playTone() {
		try {
			Sound s=new Sound(1000, 200);
			s.play(1);
			pause(500);
			s.release();
		} catch (Exception e) {
		}
	}

	/**
	 * The list index is mapped through fontIds. Ids 0 to 4 load "res/<name>.fnt" and, if that
	 * fails, beep and use the small plain system font. Ids 5 to 8 build system fonts. Any other id
	 * tries fontNames[index] as a bitmap font path. Any exception outside the inner try, including
	 * a bad index, returns fallbackFont.
	 */
	public static final FontBase createFont(int index, byte variant, byte tableIndex) {

		try {
			switch (fontIds[index]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					FontBase font;
					try {
						font=new BitmapFont("resource:res/"+resources[84+fontIds[index]]+".fnt", variant, ReaderCanvas.transliterate, tableIndex, ReaderCanvas.invertColors);
						// Only a successfully loaded bitmap font gets its fontId set here.
						font.fontId=fontIds[index];
					} catch (Exception e) {
						playTone();
						font=new BuiltinFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, variant, ReaderCanvas.transliterate, tableIndex, ReaderCanvas.invertColors);
					}
					return font;
				case FONT_SYSTEM_SMALL:
					return new BuiltinFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, variant, ReaderCanvas.transliterate, tableIndex, ReaderCanvas.invertColors);
				case FONT_SYSTEM_BOLD:
					return new BuiltinFont(Font.STYLE_BOLD , Font.SIZE_SMALL, 6, variant, ReaderCanvas.transliterate, tableIndex, ReaderCanvas.invertColors);
				case FONT_SYSTEM_MEDIUM:
					return new BuiltinFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, variant, ReaderCanvas.transliterate, tableIndex, ReaderCanvas.invertColors);
				case 8:
					return new BuiltinFont(Font.STYLE_PLAIN, Font.SIZE_LARGE , 8, variant, ReaderCanvas.transliterate, tableIndex, ReaderCanvas.invertColors);
			}
			return new BitmapFont(fontNames[index], variant, ReaderCanvas.transliterate, tableIndex, ReaderCanvas.invertColors);
		} catch (Exception e) {
			return fallbackFont;
		}
	}

	/**
	 * Linear search over the filled entries that returns the first list position holding fontCode,
	 * or -1 when none does.
	 */
	public static final int findFontIndex(int fontCode) {
		for (int i=0;i<fontCount;i++) {
			if (fontIds[i]==fontCode) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Repeated requests for the current state do nothing. Otherwise the lights are set to level
	 * 100 or 0.
	 */
	public static final void setBacklight(boolean set) {
		if (lightsOn==set) {
			return;
		}
		lightsOn=set;
		if (set) {
			com.nokia.mid.ui.DeviceControl.setLights(0, 100);
		} else {
			com.nokia.mid.ui.DeviceControl.setLights(0, 0);
		}
	}

	/**
	 * Formats the time as hours, minutes and seconds with resources[11] between them. Minutes and
	 * seconds are padded to two digits but the hour is not, so 9 hours 5 minutes 7 seconds gives
	 * 9, 05, 07.
	 */
	public static final String formatTime() {
		java.util.Calendar c=java.util.Calendar.getInstance();
		int sec=c.get(c.SECOND);
		int min=c.get(c.MINUTE);
		int hour=c.get(c.HOUR_OF_DAY);
		if (min<10&&sec<10) {
			return String.valueOf(hour)+resources[11]+"0"+min+resources[11]+"0"+sec;
		} else if (min<10) {
			return String.valueOf(hour)+resources[11]+"0"+min+resources[11]+sec;
		} else if (sec<10) {
			return String.valueOf(hour)+resources[11]+min+resources[11]+"0"+sec;
		}
		return String.valueOf(hour)+resources[11]+min+resources[11]+sec;
	}

	//each entry of rm.dat is a length byte followed by the string bytes
	public static final void loadResources()throws java.io.IOException {
		collectIfLowMemory();

		resources=new String[RESOURCE_COUNT];

		java.io.InputStream is=MIDlet1.instance.getClass().getResourceAsStream("res/rm.dat");

		// The 100-byte buffer bounds the length of a single entry.
		byte buffer[]=new byte[100];
		byte size;

		for (int i=0;i<RESOURCE_COUNT;i++) {
			// Each entry is read as one length byte followed by that many bytes, which are turned
			// into a String with the platform default encoding.
			is.read(buffer, 0, 1);
			size=buffer[0];
			is.read(buffer, 0, size);
			resources[i]=new String(buffer, 0, size);
		}

		is.close();
	}

	/**
	 * Splits text at its last '!' into inputField (before) and numberField (after); "x!12" gives
	 * "x" and "12". When there is no '!', or it is the first character, all of the text goes to
	 * inputField and numberField gets "0".
	 */
	public static final void setFieldsFromText(String text) {
		int index=text.lastIndexOf('!');
		if (index>=1&&index<=text.length()-1) {
			ReaderCanvas.inputField.setString(text.substring(0, index));
			ReaderCanvas.numberField.setString(text.substring(index+1, text.length()));
		} else {
			ReaderCanvas.inputField.setString(text);
			ReaderCanvas.numberField.setString("0");
		}
	}

	/**
	 * Case-insensitive test that is true when neither ".TXT" nor ".HTM" appears anywhere in the
	 * name, so ".html" counts as text.
	 */
	public static final boolean isNotTextFile(String name) {
		name=name.toUpperCase();
		return (name.indexOf(".TXT")<0&&name.indexOf(".HTM")<0);
	}

	//searches the current page first, then the start of the file
	public static final int findUrls(String matches[]) {
		int matchCount=0;
		int offset;
		int length;

		try {
			// The first pass reads the current page plus 256 bytes, stepping back one PAGE_SIZE
			// when the offset is within 5 bytes of the book's end and clamping at 0. The second
			// pass reads the first 384 bytes of the book, and it only runs when the first pass
			// found nothing.
			for (int j=0;j<2;j++) {
				if (j==0) {
					offset=ReaderCanvas.pageOffset;
					if (offset>(ReaderCanvas.currentBook.size-5)) {
						offset=offset-PAGE_SIZE;
					}
					if (offset<0) {
						offset=0;
					}
					length=ReaderCanvas.pageEnd-ReaderCanvas.pageOffset+256;
				} else {
					offset=0;
					length=256+PAGE_SIZE;
				}
				byte buffer[]=new byte[length];

				ReaderCanvas.currentBook.seek(offset);
				// length becomes the number of bytes actually read, so a short read near the end
				// limits the text.
				length=ReaderCanvas.currentBook.readBytes(buffer, 0, length);

				String allText=new String(buffer, 0, length);
				String uCaseText=allText.toUpperCase();

				int p=0;
				int e=-1;

				do {
					p=uCaseText.indexOf("HTTP://", e+1);

					if (p<0) {
						p=uCaseText.indexOf("WWW.", e+1);
					}

					if (p>=0) {
						e=p;
						// A match ends at the first space, tab, line break, comma or parenthesis,
						// or at the end of the text.
						while (e<allText.length()&&allText.charAt(e)!=' '&&allText.charAt(e)!='\t'&&allText.charAt(e)!='\n'&&allText.charAt(e)!='\r'&&allText.charAt(e)!=','&&allText.charAt(e)!=')'&&allText.charAt(e)!='(') {
							e++;
						}

						matches[matchCount]=allText.substring(p, e);

						if (matches[matchCount].toUpperCase().startsWith("HTTP://")) {
							matches[matchCount]=matches[matchCount].substring(7, matches[matchCount].length());
						}

						matchCount++;
					}
				} while (p!=-1&&matchCount<MAX_URLS);

				if (matchCount!=0) {
					break;
				}
			}
		} catch (Exception E) {
		}

		return matchCount;
	}

	/**
	 * Builds a Form with OK and Cancel commands and a title passed through MIDlet1.decoder. Modes
	 * 6 and 7 show message as read-only text. Other modes create a 100-character inputField in
	 * ReaderCanvas, and mode 2 adds a numeric field plus one ITEM command per URL found. Mode 3
	 * also adds a multiple-choice group. Finally the form is made current with MIDlet1.canvas as
	 * its listener.
	 */
	public static final void showInputForm(String title, int constraints, String message, byte mode) {
		collectIfLowMemory();
		Form form=new Form(MIDlet1.decoder.decode(0, false, (byte)0, title.getBytes(), 0, title.length(), false));
		form.addCommand(new Command(resources[64], Command.OK, 1));
		form.addCommand(new Command(resources[65], Command.CANCEL, 2));

		if (mode==6||mode==7) {
			form.append(new StringItem("", MIDlet1.decoder.decode(0, false, (byte)0, message.getBytes(), 0, message.length(), false)));
		} else {
			ReaderCanvas.inputField=new TextField("", "", 100, constraints);
			form.append(ReaderCanvas.inputField);

			if (mode==2) {
				ReaderCanvas.numberField=new TextField(MIDlet1.decoder.decode(0, false, (byte)0, resources[101].getBytes(), 0, resources[101].length(), false), "0", 100, TextField.NUMERIC);
				form.append(ReaderCanvas.numberField);

				String matches[]=new String[MAX_URLS];
				int matchCount;

				matchCount=findUrls(matches);

				for (int i=0;i<matchCount;i++) {
					form.addCommand(new Command(matches[i], Command.ITEM, 3));
				}

				// The first URL found, if any, pre-fills both fields through setFieldsFromText.
				if (matchCount>0) {
					setFieldsFromText(matches[0]);
				}
			} else {
				// TextField.setString throws when the text breaks the field's constraints or size,
				// in which case the field is left empty.
				try {
					ReaderCanvas.inputField.setString(message);
				} catch (Exception ex) {
					ReaderCanvas.inputField.setString("");
				}
			}
		}

		// Cleared for every mode, so only mode 3 leaves a choice group behind.
		ReaderCanvas.choiceGroup=null;

		if (mode==3) {
			ReaderCanvas.choiceGroup=new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			ReaderCanvas.choiceGroup.append(MIDlet1.decoder.decode(0, false, (byte)0, resources[117].getBytes(), 0, resources[117].length(), false), null);

			// The first option starts checked when the message name is not a .txt or .htm file.
			if (isNotTextFile(message)) {
				ReaderCanvas.choiceGroup.setSelectedIndex(0, true);
			}

			// The second option is added only when "search.txt" exists, and it starts checked when
			// less than 50000 bytes of storage are free.
			if (RecordStoreFile.exists("search.txt")) {
				ReaderCanvas.choiceGroup.append(MIDlet1.decoder.decode(0, false, (byte)0, resources[106].getBytes(), 0, resources[106].length(), false), null);
				if (RecordStoreFile.probeFreeSpace()<50000) {
					ReaderCanvas.choiceGroup.setSelectedIndex(1, true);
				}
			}

			form.append(ReaderCanvas.choiceGroup);
		}

		// The mode is stored in ReaderCanvas.inputMode before the form is shown.
		ReaderCanvas.inputMode=mode;
		form.setCommandListener(MIDlet1.canvas);
		Display.getDisplay(MIDlet1.instance).setCurrent(form);
	}

	/**
	 * Draws a centered white box with a black border and the message centered on its first line,
	 * while holding bufferImage. serviceRepaints then pushes the buffer to the screen before
	 * returning.
	 */
	public static final void showMessage(String msg) {

		synchronized (ReaderCanvas.bufferImage) {
			int x=(ReaderCanvas.screenWidth-boxWidth)/2;
			int y=(ReaderCanvas.screenHeight-boxHeight)/2;

			ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.bufferGraphics.setGrayScale(255);
			ReaderCanvas.bufferGraphics.fillRect(x, y, boxWidth-1, boxHeight-1);
			ReaderCanvas.bufferGraphics.setGrayScale(0);

			ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, x+(boxWidth-ReaderCanvas.fontRenderer.stringWidth(msg))/2, y+3, msg);

			ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.bufferGraphics.drawRect(x, y, boxWidth-1, boxHeight-1);
		}

		MIDlet1.canvas.repaint();
		MIDlet1.canvas.serviceRepaints();
	}

	public static final void showWaiting() {
		showMessage(resources[30]);
	}

	//a negative progress draws a moving marker instead of a filled bar
	public static final void drawProgress(int progress, int kiloBytesDone, int fileSize) {
		int x=(ReaderCanvas.screenWidth-boxWidth)/2;
		// The bar box sits 9 pixels below the vertical middle of the screen.
		int y=ReaderCanvas.screenHeight/2+9;

		String label;

		synchronized (ReaderCanvas.bufferImage) {
			ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.bufferGraphics.setGrayScale(255);
			ReaderCanvas.bufferGraphics.fillRect(x, y, boxWidth-1, boxHeight-1);
			ReaderCanvas.bufferGraphics.setGrayScale(0);
			ReaderCanvas.bufferGraphics.drawRect(x, y, boxWidth-1, boxHeight-1);

			// No label is drawn unless kiloBytesDone is positive; a known fileSize gives
			// "done/sizeKb".
			if (kiloBytesDone>0) {
				if (fileSize>0) {
					label=Integer.toString(kiloBytesDone)+"/"+Integer.toString(fileSize)+"Kb";
				} else {
					label=Integer.toString(kiloBytesDone)+"Kb";
				}

				ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, x+(boxWidth-ReaderCanvas.fontRenderer.stringWidth(label))/2, y+3, label);
			}

			ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);

			// Filled width is (boxWidth-4)*progress/70; for example boxWidth 74 and progress 35
			// give 70*35/70=35 pixels.
			if (progress>0) {
				invertRegion(x+2, y+2, (boxWidth-4)*progress/PROGRESS_RANGE, boxHeight-4, ReaderCanvas.bufferGraphics, ReaderCanvas.directGraphics);
			} else if (progress!=0) {
				// A negative progress places a 4-pixel marker; with boxWidth 74 and progress -35
				// the offset is 66*35/70=33, so the marker starts at x+35. A progress of 0 draws
				// no bar at all.
				int markerX=(boxWidth-4-4)*-progress/PROGRESS_RANGE+x+2;
				invertRegion(markerX, y+2, 4, boxHeight-4, ReaderCanvas.bufferGraphics, ReaderCanvas.directGraphics);
			}
		}

		MIDlet1.canvas.repaint();
		MIDlet1.canvas.serviceRepaints();

	}

	//end index of the text that fits into width; advances the marquee offset over time
	public static final int fitIndex(String s, int length, int width) {
		int end;
		int fits=1;

		// Callers pass the full length with s already cut by marqueeOffset, so end starts at the
		// length of s.
		end=length-ReaderCanvas.marqueeOffset;

		// The visible end shrinks one character at a time until the text fits, and shrinking
		// clears fits.
		while (ReaderCanvas.fontRenderer.stringWidth(s.substring(0, end))>width) {
			end--;
			fits=0;
		}

		// Returns -1 when the whole text fits and no scrolling is under way, which tells callers
		// to draw nothing new.
		if (fits!=0&&ReaderCanvas.marqueeOffset==0) {
			return -1;
		}

		long now=System.currentTimeMillis();

		// Once the timer expires, text that now fits (scrolled to its tail) resets to offset 0 and
		// holds for 1470 ms, while text that still overflows advances one character and waits 470
		// ms.
		if (ReaderCanvas.marqueeTime<now) {
			if (fits!=0) {
				ReaderCanvas.marqueeOffset=0;
				ReaderCanvas.marqueeTime=now+1470;
			} else {
				ReaderCanvas.marqueeOffset++;
				ReaderCanvas.marqueeTime=now+470;
			}
		}

		return end;
	}

	/**
	 * Paints a diagonal hatch and an inset white panel, then an inverted header showing the time.
	 * Below it come centered lines: a heading, the current path (scrolled when too wide), the
	 * page, the percentage read, the book size and the free storage, after which the screen is
	 * repainted.
	 */
	public static final void drawInfoScreen() {
		AppUtil.fillBackground(ReaderCanvas.bufferImage, ReaderCanvas.bufferGraphics, 0);
		ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
		ReaderCanvas.bufferGraphics.setGrayScale(0);

		for (int y=0;y<ReaderCanvas.screenHeight+10;y+=10) {
			for (int x=-10;x<ReaderCanvas.screenWidth;x+=2) {
				ReaderCanvas.bufferGraphics.drawLine(x, y, x+10, y+10);
			}
		}

		ReaderCanvas.bufferGraphics.setGrayScale(255);
		ReaderCanvas.bufferGraphics.fillRect(3, 3, ReaderCanvas.screenWidth-6, ReaderCanvas.screenHeight-6);
		ReaderCanvas.bufferGraphics.setGrayScale(0);
		ReaderCanvas.bufferGraphics.drawRect(3, 3, ReaderCanvas.screenWidth-7, ReaderCanvas.screenHeight-7);

		String time=resources[66]+formatTime();
		ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth-ReaderCanvas.fontRenderer.stringWidth(time))/2, 5, time);

		invertRegion(4, 4, ReaderCanvas.screenWidth-8, 8, ReaderCanvas.bufferGraphics, ReaderCanvas.directGraphics);

		// The block of lines is 91 pixels tall with a 14-pixel step. If that does not fit the
		// screen, the step is halved and the block recentered.
		int step=14;
		int space=4+74+2+11;
		int y=(ReaderCanvas.screenHeight-space)/2;

		if (y<0) {
			step=14/2;
			space=4+37+2+11;
			y=(ReaderCanvas.screenHeight-space)/2;
		}

		y+=9;

		String info=resources[67];
		ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth-ReaderCanvas.fontRenderer.stringWidth(info))/2+1, y, info);
		y+=step;

		int maxWidth=ReaderCanvas.screenWidth-6-5;

		int t=ReaderCanvas.fontRenderer.stringWidth(ReaderCanvas.currentPath);
		if (t<=maxWidth) {
			ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth-t)/2+1, y, ReaderCanvas.currentPath);
		} else {
			t=ReaderCanvas.currentPath.length();

			if (ReaderCanvas.marqueeOffset>t-1) {
				ReaderCanvas.marqueeOffset=0;
			}

			String s=ReaderCanvas.currentPath.substring(ReaderCanvas.marqueeOffset, t);
			int end=fitIndex(s, t, maxWidth);

			if (end!=-1) {
				ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, 6, y, s.substring(0, end));
			}
		}

		y+=step;
		y+=1;

		// Pages are numbered from 1; offset 300 and size 1000 give 300/128+1=3 and 1000/128+1=8,
		// that is "3/8".
		info=resources[68]+(ReaderCanvas.pageOffset/PAGE_SIZE+1)+"/"+(ReaderCanvas.currentBook.size/PAGE_SIZE+1);
		ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth-ReaderCanvas.fontRenderer.stringWidth(info))/2, y, info);
		y+=step;

		long percent;
		if (ReaderCanvas.currentBook.size>0) {
			// Percent is kept in hundredths and measured at the page end; offset 300 and size 1000
			// give 428*10000/1000=4280, shown as 42 and 80. It is clamped to 10000, and an empty
			// book reports 100.
			percent=(long)(ReaderCanvas.pageOffset+PAGE_SIZE)*10000/ReaderCanvas.currentBook.size;
			if (percent>10000) {
				percent=10000;
			}
		} else {
			percent=10000;
		}

		// Hundredths are padded to two digits, so 4205 shows 42 and 05.
		info=resources[90]+(percent/100)+resources[91]+(percent%100<10?"0":"")+(percent%100)+"%";
		ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth-ReaderCanvas.fontRenderer.stringWidth(info))/2, y, info);
		y+=step;
		y+=1;

		// Size in KB rounds up, so 1025 bytes shows 2Kb.
		info=resources[69]+((ReaderCanvas.currentBook.size+1023)/1024)+"Kb";
		ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth-ReaderCanvas.fontRenderer.stringWidth(info))/2, y, info);
		y+=step;

		info=resources[70]+(RecordStoreFile.probeFreeSpace()/1024)+"Kb";
		ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth-ReaderCanvas.fontRenderer.stringWidth(info))/2, y, info);

		MIDlet1.canvas.repaint();
		MIDlet1.canvas.serviceRepaints();
	}

	public static final int getForegroundGray() {
		if (ReaderCanvas.invertColors) {
			return 255;
		}
		return 0;
	}

	public static final int getBackgroundGray() {
		if (ReaderCanvas.invertColors) {
			return 0;
		}
		return 255;
	}

	/**
	 * resources[45] followed by a suffix chosen by statusMode 1 or 2, or resources[10] for any
	 * other value.
	 */
	public static final String getStatusLabel() {
		if (ReaderCanvas.statusMode==1) {
			return resources[45] + resources[92];
		} else if (ReaderCanvas.statusMode==2) {
			return resources[45] + resources[93];
		} else {
			return resources[45] + resources[10];
		}
	}

	public static final void collectIfLowMemory() {
		if (lowMemory) {
			System.gc();
		}
	}

	/**
	 * The sleep ends early without error if the thread is interrupted.
	 */
	public static final void pause(int ms) {
		try {
			Thread.currentThread().sleep(ms);
		} catch (java.lang.InterruptedException E) {
		} catch (Exception e) {
		}
	}

	/**
	 * Reverses the byte order of a 32-bit value; 0x11223344 becomes 0x44332211. The masks keep the
	 * sign bit from spreading.
	 */
	public static final int swapBytes(int x) {
		return (x & 0xFF)<<24|(x & 0xFF00)<<8|(x & 0xFF0000)>>8|(x>>24) & 0xFF;
	}

	public static final void checkTimers() {
		long next;
		long now=System.currentTimeMillis();

		// With lastActivity at T and autoOffMinutes 5, the warning message appears after T+300000
		// ms and an exit is requested after T+310000 ms. An autoOffMinutes of 0 or less disables
		// both.
		next=ReaderCanvas.lastActivity+ReaderCanvas.autoOffMinutes*1000*60;

		if (ReaderCanvas.autoOffMinutes>0) {
			if (next<now) {
				AppUtil.showMessage(resources[62]);
			}

			if (next+10*1000<now) {
				ReaderCanvas.requestExit();
			}
		}

		next=ReaderCanvas.reminderMinutes*60*1000;

		// lastReminderTime advances by exactly one interval rather than to the current time, so
		// after a long gap each call shows one reminder until it catches up.
		if (ReaderCanvas.lastReminderTime+next<now&&ReaderCanvas.reminderMinutes!=0) {
			ReaderCanvas.lastReminderTime=ReaderCanvas.lastReminderTime+next;
			AppUtil.showMessage(resources[63]);
		}

		// The backlight is switched off after one minute without activity, but only while
		// autoScrollSlot is 0.
		if (ReaderCanvas.autoScrollSlot==0&&now>ReaderCanvas.lastActivity+60*1000) {
			AppUtil.setBacklight(false);
		}
	}

	/**
	 * Fills a white box one line tall against the right edge of the panel, frames it in black, and
	 * adds a line below the frame and another down the right side.
	 */
	public static final void drawScrollbar(Graphics g, int y) {
		g.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);

		g.setGrayScale(255);
		g.fillRect(ReaderCanvas.screenWidth-1-ReaderCanvas.panelWidth, y+1, ReaderCanvas.panelWidth-3, ReaderCanvas.fontRenderer.lineHeight+1);
		g.setGrayScale(0);
		g.drawRect(ReaderCanvas.screenWidth-2-ReaderCanvas.panelWidth, y, ReaderCanvas.panelWidth-2, ReaderCanvas.fontRenderer.lineHeight+2);
		g.drawLine(ReaderCanvas.screenWidth-1-ReaderCanvas.panelWidth, y+3+ReaderCanvas.fontRenderer.lineHeight, ReaderCanvas.screenWidth-6, y+3+ReaderCanvas.fontRenderer.lineHeight);
		g.drawLine(ReaderCanvas.screenWidth-3, y, ReaderCanvas.screenWidth-3, y+ReaderCanvas.fontRenderer.lineHeight);
		g.drawLine(ReaderCanvas.screenWidth-5, y+1+ReaderCanvas.fontRenderer.lineHeight, ReaderCanvas.screenWidth-5, y+1+ReaderCanvas.fontRenderer.lineHeight);
	}

	public static final void drawSelection() {
		synchronized (ReaderCanvas.bufferImage) {
			// Rows start at 7+lineHeight and are lineHeight+1 apart; for example lineHeight 10 and
			// cursor row 2 give y=7+10+22=39.
			invertRegion(4, 7+ReaderCanvas.fontRenderer.lineHeight+(ReaderCanvas.fontRenderer.lineHeight+1)*ReaderCanvas.cursorIndex, ReaderCanvas.listWidth-7, ReaderCanvas.fontRenderer.lineHeight+1, ReaderCanvas.bufferGraphics, ReaderCanvas.directGraphics);

			// On the last visible row, one pixel near the bottom right is redrawn in black after
			// the inversion.
			if (ReaderCanvas.cursorIndex==ReaderCanvas.visibleRows-1) {
				ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
				ReaderCanvas.bufferGraphics.setGrayScale(0);
				ReaderCanvas.bufferGraphics.drawLine(ReaderCanvas.listWidth-4, ReaderCanvas.screenHeight-5, ReaderCanvas.listWidth-4, ReaderCanvas.screenHeight-5);
			}
		}
	}

	public static final void drawListItem(boolean redrawAll) {
		String s;
		int length;
		int margin=10;
		int end;
		int width=ReaderCanvas.listWidth-margin;
		FontBase font=ReaderCanvas.fontRenderer;

		// Items whose index is below 4 have no file name; file rows map to fileNames[index-4].
		if (ReaderCanvas.cursorIndex+ReaderCanvas.scrollOffset<4) {
			return;
		}

		synchronized (ReaderCanvas.bufferImage) {
			s=fileNames[ReaderCanvas.cursorIndex+ReaderCanvas.scrollOffset-4];

			length=s.length();

			// Wraps the shared scroll offset once it passes the end of this name.
			if (ReaderCanvas.marqueeOffset>=length) {
				ReaderCanvas.marqueeOffset=0;
			}

			s=s.substring(ReaderCanvas.marqueeOffset, length);

			end=fitIndex(s, length, width);

			// The name fits unscrolled, so nothing is redrawn, even when redrawAll is set.
			if (end==-1) {
				return;
			}

			ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.bufferGraphics.setGrayScale(255);
			ReaderCanvas.bufferGraphics.fillRect(4, 7+font.lineHeight+(font.lineHeight+1)*ReaderCanvas.cursorIndex, ReaderCanvas.listWidth-7, font.lineHeight+1);

			// A full redraw shows the menu item's own text, resets scrolling, and adds an up arrow
			// when items lie above and a down arrow when items lie below the visible rows.
			if (redrawAll) {

				font.drawString(ReaderCanvas.bufferGraphics, 6, 7+1+font.lineHeight+(font.lineHeight+1)*ReaderCanvas.cursorIndex, ReaderCanvas.menuItems[ReaderCanvas.cursorIndex+ReaderCanvas.scrollOffset]);

				ReaderCanvas.marqueeOffset=0;

				if (ReaderCanvas.scrollOffset>0) {
					font.drawBytes(ReaderCanvas.bufferGraphics, ReaderCanvas.listWidth-10, 8+font.lineHeight, ReaderCanvas.UP_ARROW, 0, 1, false);
				}

				if (ReaderCanvas.scrollOffset+ReaderCanvas.visibleRows<ReaderCanvas.menuItems.length) {
					font.drawBytes(ReaderCanvas.bufferGraphics, ReaderCanvas.listWidth-10, 8+font.lineHeight+(font.lineHeight+1)*(ReaderCanvas.visibleRows-1), ReaderCanvas.DOWN_ARROW, 0, 1, false);
				}

			} else {
				font.drawString(ReaderCanvas.bufferGraphics, 6, 7+1+font.lineHeight+(font.lineHeight+1)*ReaderCanvas.cursorIndex, s.substring(0, end));
			}
		}

		// The row was just filled white, so the highlight is inverted back on.
		drawSelection();

		// With redrawAll set, this method does not repaint the canvas.
		if (!redrawAll) {
			MIDlet1.canvas.repaint();
		}
	}

	/**
	 * Fills the whole image with white when foregroundGray is 0 and with black otherwise, that is,
	 * the opposite of the foreground.
	 */
	static final void fillBackground(Image image, Graphics graphics, int foregroundGray) {
		int width=image.getWidth();
		int height=image.getHeight();

		if (foregroundGray==0) {
			graphics.setGrayScale(255);
		} else {
			graphics.setGrayScale(0);
		}

		graphics.setClip(0, 0, width, height);
		graphics.fillRect(0, 0, width, height);
	}

}
