/*
 * Static helpers for a text reader: they load the string table, fill the font and file-list
 * tables, build input forms, and draw message boxes, progress bars, list rows and an info screen
 * into the shared ReaderCanvas buffer. Call order matters. The constructor loads `strings`.
 * `setupFonts` reads `strings`, allocates `fileNames` and `fallbackFont`, so it must run before
 * `refreshFileList` or `createFont`. The drawing methods lock on `ReaderCanvas.bufferImage` while
 * they draw, then force a repaint. `fitPrefix`, `drawItemList` and `drawInfoScreen` share the
 * scrolling state in `ReaderCanvas.marqueeOffset` and `ReaderCanvas.marqueeTime`.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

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

public class UiHelper {

    public static final byte ALIGN_LEFT = 0;

    public static final byte ALIGN_CENTER = 1;

    public static final byte ALIGN_RIGHT = 2;

    /**
     * Bytes counted as one page by the info screen's page number and percentage. `extractUrls`
     * also steps back by this amount near the end of a book.
     */
    public static final int PAGE_SIZE = 128;

    /**
     * Full scale for `drawProgress`. A progress of 70 fills the whole bar; -70 puts the moving
     * marker at the right end.
     */
    public static final int PROGRESS_RANGE = 70;

    /**
     * Capacity of `fontNames` and `fontIds`; `setupFonts` fills only the first 9 slots.
     */
    private static final byte MAX_FONTS = 20;

    /**
     * Capacity of `fileNames` and the cap for both listing paths, counting the parent entry that
     * `loadFileList` puts in slot 0.
     */
    private static final byte MAX_FILES = 40;

    /**
     * Most URLs `extractUrls` collects, so any array passed to it needs at least this many slots.
     */
    private static final byte MAX_URLS = 10;

    /**
     * Size of the box drawn by `showMessage` and `drawProgress`. Nothing in this class assigns it,
     * so it must be set before those methods run.
     */
    public static int boxWidth;

    public static int boxHeight;

    /**
     * Returned by `createFont` when building a font throws outside the bundled-font branch; set by
     * `setupFonts`.
     */
    private static FontBase fallbackFont;

    public static String fontNames[];

    /**
     * Parallel to `fontNames`. Values 0-4 mean bundled bitmap fonts, and 5, 6, 7 and 8 mean system
     * fonts.
     */
    public static int fontIds[];

    /**
     * Number of valid slots in `fontNames` and `fontIds`; `indexOfFontId` searches only these.
     */
    public static int fontCount;

    public static String fileNames[];

    public static int fileCount;

    public static String fileExtensions[] = new String[4];

    public static boolean isBusy = false;

    /**
     * Decided once in the constructor and read by `gcIfLowMemory`.
     */
    private static boolean lowMemory;

    /**
     * Last state passed to `DeviceControl`, so `setBacklight` can skip calls that would change
     * nothing.
     */
    private static boolean lightsOn = false;

    /**
     * Filled by `loadStrings` in resource order, so every index used in this class depends on that
     * order.
     */
    public static String strings[];

    private static final int STRING_COUNT = 118;

    public static String rootPath;

    public static final String NO_SPACE_PATH = "resource:res/" + "nospace." + "txt";

    public static final String NO_FILE_PATH = "resource:res/" + "nofile." + "txt";

    public static final String RM_HELP_PATH = "resource:res/" + "rmhelp." + "txt";

    public static final byte FONT_SANS8 = 0;

    public static final byte FONT_SANS10 = 1;

    public static final byte FONT_BOLD8 = 2;

    public static final byte FONT_SANS12 = 3;

    public static final byte FONT_SANS16 = 4;

    public static final byte FONT_SYSTEM_SMALL = 5;

    public static final byte FONT_SYSTEM_BOLD = 6;

    public static final byte FONT_SYSTEM_MEDIUM = 7;

    /**
     * Objects of this class hold no state of their own; constructing one fills the shared static
     * fields instead.
     */
    UiHelper() {
        fileExtensions[0] = ".txt";
        fileExtensions[1] = ".pdb";
        fileExtensions[2] = ".prc";
        fileExtensions[3] = ".zip";
        // Heaps under 300000 bytes count as low memory, which makes `gcIfLowMemory` run the
        // collector before large allocations.
        lowMemory = Runtime.getRuntime().totalMemory() < 300000;
        rootPath = ".";
        try {
            // A failed load is swallowed, which leaves `strings` null or partly filled.
            loadStrings();
        } catch (Exception e) { }
    }

    /**
     * Rounds up to a multiple of 8: 13 gives 16, and 16 stays 16.
     */
    public static final int roundUp8(int i) {
        if (i % 8 == 0)
            return (i / 8) * 8;
        return (i / 8 + 1) * 8;
    }

    /**
     * General form of `roundUp8`: value 50 with multiple 16 gives 64. A multiple of 0 throws
     * `ArithmeticException`.
     */
    public static final int roundUpTo(int value, int multiple) {
        if (value % multiple == 0)
            return (value / multiple) * multiple;
        return (value / multiple + 1) * multiple;
    }

    /**
     * Maps the native pixel format codes of `DirectGraphics` to bits per pixel; any unlisted code
     * gives 0.
     */
    private static int bitsPerPixel(int format) {
        switch (format) {
        case -1:
        case 1:
            return 1;

        case 2:
            return 2;

        case 4:
        case 8:
        case 332:
            return 8;

        case 444:
        case 555:
        case 565:
        case 4444:
            return 16;

        default:
            return 0;
        }
    }

    public static final void invertArea(int x, int y, int width, int height, Graphics graphics, DirectGraphics directGraphics) {
        // The clip runs from the origin to the far corner of the area, so the whole region can be
        // read and written.
        graphics.setClip(0, 0, x + width, y + height);
        int format = directGraphics.getNativePixelFormat();
        int bitsPerPixel = bitsPerPixel(format);
        if (format == 4444)
            format = 444;
        // Formats wider than 8 bits are handled as shorts, and the rest as bytes.
        if (bitsPerPixel > 8) {
            // Short count is the pixel bits rounded up to 16: 16 bits per pixel over 10x4 pixels
            // gives 640 bits, so 40 shorts, one per pixel.
            int len = roundUpTo(bitsPerPixel * width * height, 16) / 16;
            short pixels[] = new short[len];
            directGraphics.getPixels(pixels, 0, width, x, y, width, height, format);
            for (int i = 0; i < len; i++) {
                // Bitwise NOT flips every colour bit, so black and white swap and greys mirror
                // around the middle.
                pixels[i] = (short)~pixels[i];
            }
            for (int j = 0; j < len; j++) {
                // Sets the top four bits of every short after inversion, so in the 4444 layout
                // alpha stays fully opaque and inverted pixels do not turn transparent; in 555
                // and 565 those bits are colour and keep their inverted value.
                if (format == 444)
                    pixels[j] |= 61440;
            }
            directGraphics.drawPixels(pixels, false, 0, width, x, y, width, height, 0, format);
        } else {
            // The byte buffer length is the bit count rounded up to 8. It is not divided down, so
            // the buffer is at least as large as the packed pixels need.
            int len = roundUp8(bitsPerPixel * width * height);
            byte pixels[] = new byte[len];
            directGraphics.getPixels(pixels, null, 0, width, x, y, width, height, format);
            for (int k = 0; k < len; k++) {
                pixels[k] = (byte)~pixels[k];
            }
            directGraphics.drawPixels(pixels, null, 0, width, x, y, width, height, 0, format);
        }
    }

    /**
     * Appends `strings[9]` when `on` is true and `strings[10]` otherwise.
     */
    public static final String appendSuffix(String s, boolean on) {
        if (on) {
            return s.concat(strings[9]);
        } else {
            return s.concat(strings[10]);
        }
    }

    /**
     * Case-sensitive: only upper-case extensions match, so "a.dat" returns false.
     */
    public static final boolean isDataFile(String s) {
        return s.endsWith("." + "IDX") || s.endsWith("." + "IDY") || s.endsWith("." + "DAT") || s.endsWith("." + "FNT");
    }

    /**
     * Bubble sort over the first `fileCount` names, repeated until a pass makes no swap. Names
     * starting with a backslash always come before the others; inside each group, order is plain
     * `compareTo`.
     */
    public static final void sortFileNames() {
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < fileCount - 1; i++) {
                int leftBias;
                if (fileNames[i].startsWith("\\"))
                    leftBias = -100;
                else
                    leftBias = 0;
                int rightBias;
                if (fileNames[i + 1].startsWith("\\"))
                    rightBias = 100;
                else
                    rightBias = 0;
                // The biases decide order across the two groups. A backslash left of a plain name
                // adds -100, and since '\\' is 92 the sum can never be positive, so no swap
                // happens. A plain name left of a backslash adds +100: "b" before "\\x" gives
                // 6+100, so they swap. When both or neither start with a backslash, the biases
                // cancel or are zero.
                if (fileNames[i].compareTo(fileNames[i + 1]) + leftBias + rightBias > 0) {
                    String s = fileNames[i];
                    fileNames[i] = fileNames[i + 1];
                    fileNames[i + 1] = s;
                    swapped = true;
                }
            }

        } while (swapped == true);
    }

    /**
     * Lists the archive named by `rootPath`. Slot 0 always gets the parent entry, and the
     * archive's entries follow.
     */
    public static final void loadFileList() {
        String entries[] = ZipArchive.listEntries(rootPath);
        // The extra 1 counts the parent entry. With 50 archive entries, fileCount is 40, so the
        // last 11 entries are dropped.
        fileCount = Math.min(MAX_FILES, entries.length + 1);
        fileNames[0] = new String("\\" + "..");
        for (int i = 1; i < fileCount; i++)
            fileNames[i] = entries[i - 1];

    }

    public static final void refreshFileList() {
        // If `rootPath` names an existing archive, its entries are listed. Otherwise the
        // record-store files are listed straight into `fileNames`. Both paths then sort, so the
        // backslash entries come first.
        if (ZipArchive.exists(rootPath)) {
            loadFileList();
            sortFileNames();
        } else {
            fileCount = RecordStoreFile.listFiles(fileNames, MAX_FILES);
            sortFileNames();
        }
    }

    /**
     * Needs `strings` loaded first, because slots 4-8 take their names from `strings[84..88]`. It
     * also allocates `fileNames`, which the file-list methods need.
     */
    public static final void setupFonts(FontBase font) {
        fallbackFont = font;
        fileNames = new String[MAX_FILES];
        fontNames = new String[MAX_FONTS];
        fontIds = new int[MAX_FONTS];
        // Slots 0-3 hold the four system fonts and slots 4-8 the five bundled fonts. Slots 9 and
        // up stay free within `MAX_FONTS`.
        fontCount = 9;
        int smallHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        int mediumHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        int largeHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        gcIfLowMemory();
        // A system font is named "Std" plus its pixel height minus 2; for example, a small font 14
        // px high gives "Std 12".
        fontNames[0] = new String(("Std" + " " + String.valueOf(smallHeight - 2)));
        fontIds[0] = FONT_SYSTEM_SMALL;
        fontNames[1] = new String("Std" + " " + (smallHeight - 2) + "(Bold)");
        fontIds[1] = FONT_SYSTEM_BOLD;
        fontNames[2] = new String("Std" + " " + String.valueOf(mediumHeight - 2));
        fontIds[2] = FONT_SYSTEM_MEDIUM;
        fontNames[3] = new String("Std" + " " + String.valueOf(largeHeight - 2));
        fontIds[3] = 8;
        for (byte index = 0; index <= 4; index++) {
            fontNames[4 + index] = strings[84 + index];
            // Bundled fonts get font ids 0-4, and their names come from strings 84-88; createFont
            // uses these ids to build the resource path.
            fontIds[4 + index] = index;
        }

    }

    /**
     * Plays a tone of 1000 Hz for 200 ms once, then waits 500 ms before releasing it so the
     * playback is not cut short. Any failure is ignored.
     */
    public static final void playBeep() {
        try {
            Sound sound = new Sound(1000, 200L);
            sound.play(1);
            sleepMs(500);
            sound.release();
        } catch (Exception e) { }
    }

    /**
     * `index` is a slot in `fontIds`, not a font id. Ids 5-8 build system fonts and ids 0-4 load
     * bundled resources. Any other id treats `fontNames[index]` as the path of a bitmap font to
     * load.
     */
    public static final FontBase createFont(int index, byte upperCase, byte codePage) {
        try {
            // An index outside the array, or any other throw outside the bundled branch, ends in
            // the outer catch and returns `fallbackFont`.
            if (fontIds[index] == FONT_SYSTEM_SMALL)
                return new BuiltinFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, upperCase, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertColors);
            if (fontIds[index] == FONT_SYSTEM_BOLD)
                return new BuiltinFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, upperCase, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertColors);
            if (fontIds[index] == FONT_SYSTEM_MEDIUM)
                return new BuiltinFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, upperCase, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertColors);
            if (fontIds[index] == 8)
                return new BuiltinFont(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, upperCase, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertColors);
            // Font ids 0-4 load a bundled .fnt resource named after the string for that id. If
            // the load fails there is a beep and the small plain system font is used instead.
            if (fontIds[index] >= 0 && fontIds[index] <= 4)
                try {
                    FontBase font = new BitmapFont("resource:res/" + strings[84 + fontIds[index]] + "." + "fnt", upperCase, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertColors);
                    // The font keeps its id so that `indexOfFontId` can later find its slot again.
                    font.fontId = fontIds[index];
                    return font;
                } catch (Exception e) {
                    playBeep();
                    return new BuiltinFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, upperCase, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertColors);
                }
            else
                return new BitmapFont(fontNames[index], upperCase, ReaderCanvas.transliterate, codePage, ReaderCanvas.invertColors);
        } catch (Exception e) {
            return fallbackFont;
        }
    }

    /**
     * Returns the first slot among the first `fontCount` slots whose id matches.
     */
    public static final int indexOfFontId(int id) {
        for (int index = 0; index < fontCount; index++)
            if (fontIds[index] == id)
                return index;

        // Returns -1 when no slot has that font id.
        return -1;
    }

    /**
     * Returns early when the state is unchanged, so repeated calls from `checkTimers` do not call
     * the device each time.
     */
    public static final void setBacklight(boolean on) {
        if (lightsOn == on)
            return;
        lightsOn = on;
        if (on)
            DeviceControl.setLights(0, 100);
        else
            DeviceControl.setLights(0, 0);
    }

    /**
     * Builds hour, minute and second joined by `strings[11]`. Minutes and seconds get a leading
     * zero but the hour does not, so 9:05:30 becomes "9", separator, "05", separator, "30".
     */
    public static final String timestamp() {
        Calendar calendar = Calendar.getInstance();
        int second = calendar.get(Calendar.SECOND);
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (minute < 10 && second < 10)
            return (new StringBuffer(String.valueOf(hour))).append(strings[11]).append("0").append(minute).append(strings[11]).append("0").append(second).toString();
        if (minute < 10)
            return (new StringBuffer(String.valueOf(hour))).append(strings[11]).append("0").append(minute).append(strings[11]).append(second).toString();
        if (second < 10)
            return (new StringBuffer(String.valueOf(hour))).append(strings[11]).append(minute).append(strings[11]).append("0").append(second).toString();
        else
            return (new StringBuffer(String.valueOf(hour))).append(strings[11]).append(minute).append(strings[11]).append(second).toString();
    }

    /**
     * Each of the 118 entries is one length byte followed by that many bytes, turned into a String
     * with the platform default encoding. `buf` holds at most 100 bytes per entry.
     */
    public static final void loadStrings() throws IOException {
        gcIfLowMemory();
        strings = new String[STRING_COUNT];
        InputStream inputstream = MIDlet1.instance.getClass().getResourceAsStream("" + "res/rm.dat");
        byte buf[] = new byte[100];
        for (int i = 0; i < STRING_COUNT; i++) {
            inputstream.read(buf, 0, 1);
            byte len = buf[0];
            inputstream.read(buf, 0, len);
            strings[i] = new String(buf, 0, len);
        }

        inputstream.close();
    }

    public static final void setFieldsFromText(String s) {
        // Text is split at the last '!': the part before it goes to the input field and the part
        // after to the number field. With no '!', or with '!' first, the whole text goes to the
        // input field and the number is "0".
        int bang = s.lastIndexOf('!');
        // A `!` at the end gives the input field everything before it and the number field an
        // empty string.
        if (bang >= 1 && bang <= s.length() - 1) {
            ReaderCanvas.inputField.setString(s.substring(0, bang));
            ReaderCanvas.numberField.setString(s.substring(bang + 1, s.length()));
        } else {
            ReaderCanvas.inputField.setString(s);
            ReaderCanvas.numberField.setString("0");
        }
    }

    /**
     * Upper-cases first, so the test ignores case. It looks for the extension anywhere in the
     * name, so "a.txt.zip" counts as a text file.
     */
    public static final boolean isNotTextFile(String s) {
        s = s.toUpperCase();
        return s.indexOf("." + "TXT") < 0 && s.indexOf("." + "HTM") < 0;
    }

    /**
     * Fills `urls` from the open book and returns how many were found. The first pass scans the
     * current page and 256 bytes more. If that pass finds nothing, the second pass scans the first
     * 384 bytes. An exception ends the scan and returns the count so far.
     */
    public static final int extractUrls(String urls[]) {
        int count = 0;
        try {
            for (int i = 0; i < 2; i++) {
                int windowStart;
                int windowLength;
                if (i == 0) {
                    windowStart = ReaderCanvas.pageOffset;
                    // Within 5 bytes of the end, the window starts one page earlier, clamped at 0.
                    // For example, with a book of 1000 bytes, offset 998 gives a start of 870.
                    if (windowStart > ReaderCanvas.currentBook.size - 5)
                        windowStart -= PAGE_SIZE;
                    if (windowStart < 0)
                        windowStart = 0;
                    windowLength = (ReaderCanvas.pageEnd - ReaderCanvas.pageOffset) + 256;
                } else {
                    windowStart = 0;
                    windowLength = 384;
                }
                byte buf[] = new byte[windowLength];
                ReaderCanvas.currentBook.seek(windowStart);
                int read = ReaderCanvas.currentBook.readBytes(buf, 0, windowLength);
                String s = new String(buf, 0, read);
                String upper = s.toUpperCase();
                int start = -1;
                int from = 0;
                do {
                    start = upper.indexOf("HTTP://", from);
                    if (start < 0)
                        start = upper.indexOf("WWW.", from);
                    if (start >= 0) {
                        int end;
                        // A URL ends at whitespace, a comma, a parenthesis or the end of the text.
                        for (end = start; end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\t' && s.charAt(end) != '\n' && s.charAt(end) != '\r' && s.charAt(end) != ',' && s.charAt(end) != ')' && s.charAt(end) != '('; end++) { }
                        urls[count] = s.substring(start, end);
                        if (urls[count].toUpperCase().startsWith("HTTP://"))
                            urls[count] = urls[count].substring(7, urls[count].length());
                        count++;
                        // The next search starts after this URL, so the same match is not found
                        // again.
                        from = end;
                    }
                } while (start != -1 && count < MAX_URLS);
                // A non-empty first pass returns at once, so the start of the book is scanned only
                // when the current page has no URLs.
                if (count != 0)
                    return count;
            }

        } catch (Exception e) { }
        return count;
    }

    /**
     * Builds a Form with OK and Cancel commands and shows it. `mode` is saved in
     * `ReaderCanvas.inputMode`, so the canvas, as command listener, knows which form answered.
     * Text fields are stored in `ReaderCanvas` for the listener to read.
     */
    public static final void showInputForm(String title, int constraints, String text, byte mode) {
        gcIfLowMemory();
        // The title and the labels are passed through `MIDlet1.decoder` before display.
        Form form = new Form(MIDlet1.decoder.decode(0, false, (byte)0, title.getBytes(), 0, title.length(), false));
        form.addCommand(new Command(strings[64], Command.OK, 1));
        form.addCommand(new Command(strings[65], Command.CANCEL, 2));
        // Modes 6 and 7 show read-only text. Mode 2 adds a number field and one command for each
        // URL found. Other modes prefill the input field.
        if (mode == 6 || mode == 7) {
            form.append(new StringItem("", MIDlet1.decoder.decode(0, false, (byte)0, text.getBytes(), 0, text.length(), false)));
        } else {
            // The input field holds at most 100 characters.
            ReaderCanvas.inputField = new TextField("", "", 100, constraints);
            form.append(ReaderCanvas.inputField);
            if (mode == 2) {
                ReaderCanvas.numberField = new TextField(MIDlet1.decoder.decode(0, false, (byte)0, strings[101].getBytes(), 0, strings[101].length(), false), "0", 100, TextField.NUMERIC);
                form.append(ReaderCanvas.numberField);
                String urls[] = new String[MAX_URLS];
                // Each URL found becomes an extra ITEM command, and the first one is split into
                // the input and number fields by `setFieldsFromText`.
                int urlCount = extractUrls(urls);
                for (int k = 0; k < urlCount; k++)
                    form.addCommand(new Command(urls[k], Command.ITEM, 3));

                if (urlCount > 0)
                    setFieldsFromText(urls[0]);
            } else {
                try {
                    // `setString` throws when text is too long or breaks `constraints`; the field
                    // is then left empty.
                    ReaderCanvas.inputField.setString(text);
                } catch (Exception e) {
                    ReaderCanvas.inputField.setString("");
                }
            }
        }
        // Cleared in every mode, so that a value left from an earlier form cannot be read as this
        // form's choices.
        ReaderCanvas.choiceGroup = null;
        if (mode == 3) {
            ReaderCanvas.choiceGroup = new ChoiceGroup("", Choice.MULTIPLE);
            ReaderCanvas.choiceGroup.append(MIDlet1.decoder.decode(0, false, (byte)0, strings[117].getBytes(), 0, strings[117].length(), false), null);
            // The first option starts selected when `text` does not look like a .txt or .htm name.
            if (isNotTextFile(text))
                ReaderCanvas.choiceGroup.setSelectedIndex(0, true);
            // The second option is added only when a "search.txt" record exists. It starts
            // selected when less than 50000 bytes of record-store space are free.
            if (RecordStoreFile.exists("search." + "txt")) {
                ReaderCanvas.choiceGroup.append(MIDlet1.decoder.decode(0, false, (byte)0, strings[106].getBytes(), 0, strings[106].length(), false), null);
                if (RecordStoreFile.probeFreeSpace() < 50000)
                    ReaderCanvas.choiceGroup.setSelectedIndex(1, true);
            }
            form.append(ReaderCanvas.choiceGroup);
        }
        ReaderCanvas.inputMode = mode;
        form.setCommandListener(MIDlet1.canvas);
        Display.getDisplay(MIDlet1.instance).setCurrent(form);
    }

    /**
     * Draws a white box with a black border, centred on screen, and centres `s` 3 px below its top
     * edge. The box must already be sized by `boxWidth` and `boxHeight`.
     */
    public static final void showMessage(String s) {
        // Locks the buffer so that a paint running at the same time does not copy a half-drawn
        // box.
        synchronized (ReaderCanvas.bufferImage) {
            int x = (ReaderCanvas.screenWidth - boxWidth) / 2;
            int y = (ReaderCanvas.screenHeight - boxHeight) / 2;
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(255);
            ReaderCanvas.bufferGraphics.fillRect(x, y, boxWidth - 1, boxHeight - 1);
            ReaderCanvas.bufferGraphics.setGrayScale(0);
            ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, x + (boxWidth - ReaderCanvas.fontRenderer.stringWidth(s)) / 2, y + 3, s);
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
        }
        // `serviceRepaints` blocks until the paint is done, so the message shows even if the
        // caller goes straight into long work.
        MIDlet1.canvas.repaint();
        MIDlet1.canvas.serviceRepaints();
    }

    public static final void showLoading() {
        showMessage(strings[30]);
    }

    /**
     * `loaded` and `total` are in Kb. With `total` above 0 the label reads "loaded/totalKb";
     * otherwise it reads only "loadedKb", and nothing is shown when `loaded` is 0 or less.
     */
    public static final void drawProgress(int progress, int loaded, int total) {
        int x = (ReaderCanvas.screenWidth - boxWidth) / 2;
        // The box sits 9 px below the screen centre, so it can appear under a box drawn by
        // `showMessage`.
        int y = ReaderCanvas.screenHeight / 2 + 9;
        synchronized (ReaderCanvas.bufferImage) {
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(255);
            ReaderCanvas.bufferGraphics.fillRect(x, y, boxWidth - 1, boxHeight - 1);
            ReaderCanvas.bufferGraphics.setGrayScale(0);
            ReaderCanvas.bufferGraphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
            if (loaded > 0) {
                String s;
                if (total > 0)
                    s = (new StringBuffer(Integer.toString(loaded))).append("/").append(Integer.toString(total)).append("Kb").toString();
                else
                    s = Integer.toString(loaded).concat("Kb");
                ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, x + (boxWidth - ReaderCanvas.fontRenderer.stringWidth(s)) / 2, y + 3, s);
            }
            // Bar example: with a box 100 wide and progress 35, the inverted width is 96*35/70 =
            // 48 px. Marker example: progress -70 gives an offset of 2+92*70/70 = 94, so the 4 px
            // marker ends at the inner right edge.
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            // positive values fill a bar, negative values move a small marker
            if (progress > 0)
                invertArea(x + 2, y + 2, ((boxWidth - 4) * progress) / PROGRESS_RANGE, boxHeight - 4, ReaderCanvas.bufferGraphics, ReaderCanvas.directGraphics);
            else
            if (progress != 0)
                invertArea(2 + ((boxWidth - 4 - 4) * -progress) / PROGRESS_RANGE + x, y + 2, 4, boxHeight - 4, ReaderCanvas.bufferGraphics, ReaderCanvas.directGraphics);
        }
        MIDlet1.canvas.repaint();
        MIDlet1.canvas.serviceRepaints();
    }

    /**
     * Shortens s until its width fits in maxWidth, measuring from the current scroll offset. It
     * returns -1 when the text already fits without scrolling, so the caller draws nothing new.
     */
    public static final int fitPrefix(String s, int length, int maxWidth) {
        // Callers pass `s` already cut at `marqueeOffset`, so `end` starts at the full length of
        // `s`.
        int end = length - ReaderCanvas.marqueeOffset;
        boolean fits = true;
        while (ReaderCanvas.fontRenderer.stringWidth(s.substring(0, end)) > maxWidth)  {
            end--;
            fits = false;
        }
        if (fits && ReaderCanvas.marqueeOffset == 0)
            return -1;
        // The offset moves only when `marqueeTime` has passed. While text overflows, it advances
        // one character every 470 ms. Once the tail fits, the offset waits 1470 ms and then resets
        // to 0, so the scroll starts over.
        long now = System.currentTimeMillis();
        if (ReaderCanvas.marqueeTime < now)
            if (fits) {
                ReaderCanvas.marqueeOffset = 0;
                ReaderCanvas.marqueeTime = now + 1470L;
            } else {
                ReaderCanvas.marqueeOffset++;
                ReaderCanvas.marqueeTime = now + 470L;
            }
        return end;
    }

    /**
     * Draws the whole info screen into the buffer and then repaints. It shows a hatched border, a
     * title with the time, and six centred rows: a label, the current path (scrolling when too
     * wide), page, percentage, book size and free space.
     */
    public static final void drawInfoScreen() {
        fillGray(ReaderCanvas.bufferImage, ReaderCanvas.bufferGraphics, 0);
        ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        ReaderCanvas.bufferGraphics.setGrayScale(0);
        // Diagonal lines every 2 px across and every 10 px down; they start at x = -10 so the left
        // edge is covered too.
        for (int j = 0; j < ReaderCanvas.screenHeight + 10; j += 10) {
            for (int l = -10; l < ReaderCanvas.screenWidth; l += 2)
                ReaderCanvas.bufferGraphics.drawLine(l, j, l + 10, j + 10);

        }
        ReaderCanvas.bufferGraphics.setGrayScale(255);
        ReaderCanvas.bufferGraphics.fillRect(3, 3, ReaderCanvas.screenWidth - 6, ReaderCanvas.screenHeight - 6);
        ReaderCanvas.bufferGraphics.setGrayScale(0);
        ReaderCanvas.bufferGraphics.drawRect(3, 3, ReaderCanvas.screenWidth - 7, ReaderCanvas.screenHeight - 7);
        String s = strings[66].concat(timestamp());
        ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.fontRenderer.stringWidth(s)) / 2, 5, s);
        // Inverts an 8 px strip across the top of the panel, so the title shows as a highlighted
        // header.
        invertArea(4, 4, ReaderCanvas.screenWidth - 8, 8, ReaderCanvas.bufferGraphics, ReaderCanvas.directGraphics);
        int rowStep = 14;
        // Centres rows that use 74 px of height. If the screen is too short, it uses 7 px rows and
        // 37 px instead. For example, height 208 gives (208-80-11)/2 = 58, while height 80 gives
        // -5 and so takes the compact layout.
        int y = ((ReaderCanvas.screenHeight - 4 - 74 - 2) - 11) / 2;
        if (y < 0) {
            rowStep = 7;
            y = ((ReaderCanvas.screenHeight - 4 - 37 - 2) - 11) / 2;
        }
        y += 9;
        s = strings[67];
        ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.fontRenderer.stringWidth(s)) / 2 + 1, y, s);
        y += rowStep;
        int maxWidth = (ReaderCanvas.screenWidth - 6) - 5;
        int pathWidth = ReaderCanvas.fontRenderer.stringWidth(ReaderCanvas.currentPath);
        if (pathWidth <= maxWidth) {
            ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - pathWidth) / 2 + 1, y, ReaderCanvas.currentPath);
        } else {
            String path = ReaderCanvas.currentPath;
            int length = path.length();
            // An offset left over from a longer string is reset, so that `substring` stays in
            // range.
            if (ReaderCanvas.marqueeOffset > length - 1)
                ReaderCanvas.marqueeOffset = 0;
            path = path.substring(ReaderCanvas.marqueeOffset, length);
            int end = fitPrefix(path, length, maxWidth);
            if (end != -1)
                ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, 6, y, path.substring(0, end));
        }
        y += rowStep;
        y++;
        // Pages are counted from 1: offset 300 in a book of 1000 bytes reads page 3 of 8.
        s = (new StringBuffer(strings[68])).append(ReaderCanvas.pageOffset / PAGE_SIZE + 1).append("/").append(ReaderCanvas.currentBook.size / PAGE_SIZE + 1).toString();
        ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.fontRenderer.stringWidth(s)) / 2, y, s);
        y += rowStep;
        long percent;
        // Hundredths of a percent, counting the current page as read. The long cast keeps the
        // product from overflowing int once the offset passes about 214000. Offset 372 in 1000
        // bytes gives 5000, shown as 50, `strings[91]`, "00%". An empty book counts as 10000.
        if (ReaderCanvas.currentBook.size > 0)
            percent = ((long)(ReaderCanvas.pageOffset + PAGE_SIZE) * 10000) / ReaderCanvas.currentBook.size;
        else
            percent = 10000L;
        if (percent > 10000L)
            percent = 10000L;
        long whole = percent / 100L;
        long fraction = percent - whole * 100L;
        String label = strings[90];
        // A fraction under 10 gets a leading zero, so 5005 shows as 50, separator, "05".
        s = (new StringBuffer(label)).append(whole).append(strings[91]).append(fraction < 10 ? "0" : "").append(fraction).append("%").toString();
        ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.fontRenderer.stringWidth(s)) / 2, y, s);
        y += rowStep;
        y++;
        // Size in Kb rounded up: 1025 bytes show as 2Kb.
        s = (new StringBuffer(strings[69])).append((ReaderCanvas.currentBook.size + 1023) / 1024).append("Kb").toString();
        ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.fontRenderer.stringWidth(s)) / 2, y, s);
        y += rowStep;
        s = (new StringBuffer(strings[70])).append(RecordStoreFile.probeFreeSpace() / 1024).append("Kb").toString();
        ReaderCanvas.fontRenderer.drawString(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - ReaderCanvas.fontRenderer.stringWidth(s)) / 2, y, s);
        MIDlet1.canvas.repaint();
        MIDlet1.canvas.serviceRepaints();
    }

    /**
     * Foreground and background swap when `invertColors` is set.
     */
    public static final int getForegroundGray() {
        if (ReaderCanvas.invertColors)
            return 255;
        return 0;
    }

    public static final int getBackgroundGray() {
        if (ReaderCanvas.invertColors)
            return 0;
        return 255;
    }

    /**
     * Starts with `strings[45]`. It adds `strings[92]` for status mode 1, `strings[93]` for mode
     * 2, and `strings[10]` for any other mode.
     */
    public static final String buildStatusLabel() {
        if (ReaderCanvas.statusMode == 1)
            return strings[45].concat(strings[92]);
        if (ReaderCanvas.statusMode == 2)
            return strings[45].concat(strings[93]);
        else
            return strings[45].concat(strings[10]);
    }

    public static final void gcIfLowMemory() {
        if (lowMemory)
            System.gc();
    }

    public static final void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) { }
    }

    /**
     * Reverses the byte order of a 32-bit value, so 0x11223344 becomes 0x44332211. The final mask
     * removes the sign bits that `>>` copies in.
     */
    public static final int swapEndian(int i) {
        return (i & 255) << 24 | (i & 65280) << 8 | (i & 16711680) >> 8 | i >> 24 & 255;
    }

    public static final void checkTimers() {
        long now = System.currentTimeMillis();
        // After autoOffMinutes without a key a message shows, and 10 s later the program quits.
        long deadline = ReaderCanvas.lastActivity + ReaderCanvas.autoOffMinutes * 1000 * 60;
        // The message repeats on every call after the deadline, until the 10 s grace period has
        // passed.
        if (ReaderCanvas.autoOffMinutes > 0) {
            if (deadline < now)
                showMessage(strings[62]);
            if (deadline + 10000L < now)
                ReaderCanvas.requestExit();
        }
        long interval = ReaderCanvas.reminderMinutes * 60 * 1000;
        // The reminder time moves forward by one interval rather than jumping to now. After a long
        // pause, several missed reminders then fire on later calls, one per call.
        if (ReaderCanvas.lastReminderTime + interval < now && ReaderCanvas.reminderMinutes != 0) {
            ReaderCanvas.lastReminderTime += interval;
            showMessage(strings[63]);
        }
        // The backlight goes off after 60 s without activity, unless auto-scroll is on.
        if (ReaderCanvas.autoScrollSlot == 0 && now > ReaderCanvas.lastActivity + 60000L)
            setBacklight(false);
    }

    /**
     * Draws a white box, one text line tall, against the right edge of the screen, `panelWidth`
     * wide. The lines after the rectangle sit one pixel outside its bottom and right edges.
     */
    public static final void drawPanelBox(Graphics graphics, int y) {
        graphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        graphics.setGrayScale(255);
        graphics.fillRect((ReaderCanvas.screenWidth - 1) - ReaderCanvas.panelWidth, y + 1, ReaderCanvas.panelWidth - 3, ReaderCanvas.fontRenderer.lineHeight + 1);
        graphics.setGrayScale(0);
        graphics.drawRect((ReaderCanvas.screenWidth - 2) - ReaderCanvas.panelWidth, y, ReaderCanvas.panelWidth - 2, ReaderCanvas.fontRenderer.lineHeight + 2);
        graphics.drawLine((ReaderCanvas.screenWidth - 1) - ReaderCanvas.panelWidth, (y + 3) + ReaderCanvas.fontRenderer.lineHeight, (ReaderCanvas.screenWidth - 6) - 0, (y + 3) + ReaderCanvas.fontRenderer.lineHeight);
        graphics.drawLine(ReaderCanvas.screenWidth - 3, y, (ReaderCanvas.screenWidth - 3) - 0, y + ReaderCanvas.fontRenderer.lineHeight);
        graphics.drawLine(ReaderCanvas.screenWidth - 5, (y + 1) + ReaderCanvas.fontRenderer.lineHeight, (ReaderCanvas.screenWidth - 5) - 0, (y + 1) + ReaderCanvas.fontRenderer.lineHeight);
    }

    /**
     * Inverts the highlight bar of row `cursorIndex`. Row y is 7 + lineHeight + (lineHeight+1) *
     * cursorIndex, so with lineHeight 10, row 2 starts at y = 39. Calling it again inverts the bar
     * back.
     */
    public static final void drawCurrentItem() {
        synchronized (ReaderCanvas.bufferImage) {
            invertArea(4, (4 + ReaderCanvas.fontRenderer.lineHeight) + 3 + (ReaderCanvas.fontRenderer.lineHeight + 1) * ReaderCanvas.cursorIndex, ReaderCanvas.listWidth - 7, ReaderCanvas.fontRenderer.lineHeight + 1, ReaderCanvas.bufferGraphics, ReaderCanvas.directGraphics);
            // On the last visible row the highlight can cover the pixel at (listWidth-4,
            // screenHeight-5), which the zero-length line draws black again.
            if (ReaderCanvas.cursorIndex == ReaderCanvas.visibleRows - 1) {
                ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
                ReaderCanvas.bufferGraphics.setGrayScale(0);
                ReaderCanvas.bufferGraphics.drawLine(ReaderCanvas.listWidth - 4, ReaderCanvas.screenHeight - 5, (ReaderCanvas.listWidth - 4) - 0, ReaderCanvas.screenHeight - 5);
            }
        }
    }

    /**
     * Redraws the selected list row, then re-highlights it. `redrawAll` draws the full menu text,
     * resets scrolling and draws the scroll arrows. Otherwise only the visible part of the
     * scrolling file name is drawn and a repaint is requested.
     */
    public static final void drawItemList(boolean redrawAll) {
        // Items 0-3 come before the file names, and `fileNames` is indexed from item 4, so those
        // rows are skipped.
        if (ReaderCanvas.cursorIndex + ReaderCanvas.scrollOffset < 4)
            return;
        int maxWidth = ReaderCanvas.listWidth - 10;
        FontBase fntBase = ReaderCanvas.fontRenderer;
        String s;
        int end;
        synchronized (ReaderCanvas.bufferImage) {
            s = fileNames[ReaderCanvas.cursorIndex + ReaderCanvas.scrollOffset - 4];
            int length = s.length();
            if (ReaderCanvas.marqueeOffset >= length)
                ReaderCanvas.marqueeOffset = 0;
            s = s.substring(ReaderCanvas.marqueeOffset, length);
            // Returns early when the name fits with no scrolling, since the row already shows it
            // fully; this holds for `redrawAll` as well.
            int fit = fitPrefix(s, length, maxWidth);
            if (fit == -1)
                return;
            end = fit;
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(255);
            ReaderCanvas.bufferGraphics.fillRect(4, (4 + fntBase.lineHeight) + 3 + ReaderCanvas.cursorIndex * (fntBase.lineHeight + 1), ReaderCanvas.listWidth - 7, fntBase.lineHeight + 1);
            if (redrawAll) {
                fntBase.drawString(ReaderCanvas.bufferGraphics, 6, (4 + fntBase.lineHeight) + 4 + ReaderCanvas.cursorIndex * (fntBase.lineHeight + 1), ReaderCanvas.menuItems[ReaderCanvas.cursorIndex + ReaderCanvas.scrollOffset]);
                ReaderCanvas.marqueeOffset = 0;
                if (ReaderCanvas.scrollOffset > 0)
                    fntBase.drawBytes(ReaderCanvas.bufferGraphics, ReaderCanvas.listWidth - 6 - 4, (4 + fntBase.lineHeight) + 4, ReaderCanvas.UP_ARROW, 0, 1, false);
                // The down arrow shows only while some menu items remain below the visible rows.
                if (ReaderCanvas.scrollOffset + ReaderCanvas.visibleRows < ReaderCanvas.menuItems.length)
                    fntBase.drawBytes(ReaderCanvas.bufferGraphics, ReaderCanvas.listWidth - 6 - 4, (4 + fntBase.lineHeight) + 4 + (fntBase.lineHeight + 1) * (ReaderCanvas.visibleRows - 1), ReaderCanvas.DOWN_ARROW, 0, 1, false);
            } else {
                fntBase.drawString(ReaderCanvas.bufferGraphics, 6, (4 + fntBase.lineHeight) + 4 + ReaderCanvas.cursorIndex * (fntBase.lineHeight + 1), s.substring(0, end));
            }
        }
        drawCurrentItem();
        // With `redrawAll` set, no repaint is requested here; the caller must request it after
        // redrawing everything.
        if (!redrawAll)
            MIDlet1.canvas.repaint();
    }

    /**
     * Fills the whole image white when `flag` is 0, and black for any other value.
     */
    static final void fillGray(Image image, Graphics graphics, int flag) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (flag == 0)
            graphics.setGrayScale(255);
        else
            graphics.setGrayScale(0);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
    }

}
