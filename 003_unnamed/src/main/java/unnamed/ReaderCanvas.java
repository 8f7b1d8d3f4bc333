/*
 * Drives a paged text reader for a small monochrome screen through one worker thread whose run
 * loop is a state machine of reading, page turns, list menus, opening, downloading and searching.
 * Long work is split into subState steps: a step starts a TextPager request and later passes poll
 * isIdle, so each pass returns to the signal wait. Position, options and UI geometry live in
 * static fields that other classes read and write directly. Options go to options.dat, and each
 * document's position, code page and bookmarks go to a state file, each in a fixed field order
 * that the load and save methods must keep identical. Form dialogs report back through
 * commandAction and onDialogResult, which set fields and a new state for the worker.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Full-screen reader canvas. Key events only record a pending command and pulse the signal. The
 * worker thread started in initDisplay does all loading, layout and drawing through the state
 * machine in run(), so key handlers never block on file or layout work.
 */
public class ReaderCanvas
   extends Canvas
   implements CommandListener, Runnable {

    // pending key commands
    private static final byte CMD_NONE = 0;

    /**
     * The command values only need to be distinct. pendingCommand is compared with them in
     * switches and never used in arithmetic, so the out-of-order numbers of CMD_INFO and
     * CMD_DELETE have no effect.
     */
    private static final byte CMD_UP = 1;

    private static final byte CMD_DOWN = 2;

    private static final byte CMD_SELECT = 3;

    private static final byte CMD_BACK = 4;

    private static final byte CMD_DELETE = 6;

    private static final byte CMD_INFO = 5;

    private static final byte CMD_GOTO = 7;

    // worker states
    private static final byte STATE_READING = 0;

    /**
     * State numbers have gaps and are only compared, never ordered. STATE_FATAL has no case in
     * run, so once showFatalError sets it the worker keeps waking and doing nothing until shutdown
     * ends the loop.
     */
    private static final byte STATE_NEXT_PAGE = 1;

    private static final byte STATE_MENU = 3;

    private static final byte STATE_INIT = 4;

    private static final byte STATE_OPEN = 6;

    private static final byte STATE_DOWNLOAD = 7;

    private static final byte STATE_PREV_PAGE = 10;

    private static final byte STATE_REDRAW = 11;

    private static final byte STATE_INFO = 12;

    private static final byte STATE_SEARCH = 13;

    private static final byte STATE_FATAL = 14;

    private static final byte STATE_DELETE = 15;

    private static final byte STATE_GOTO = 16;

    private static final byte STATE_FIND = 17;

    // menus shown in the menu state
    private static final byte MENU_MAIN = 0;

    /**
     * While state is STATE_MENU, subState holds one of these menu ids instead of a step number.
     * Every show method sets it through setMenu, and the menu handler switches on it.
     */
    private static final byte MENU_FILES = 1;

    private static final byte MENU_OPTIONS = 2;

    private static final byte MENU_BOOKMARKS = 3;

    private static final byte MENU_FONTS = 4;

    private static final byte MENU_TEXT_FORMAT = 5;

    private static final byte MENU_LAYOUT = 6;

    private static final byte MENU_CODE_PAGE = 7;

    private static final byte MENU_SPEEDS = 8;

    /**
     * One-byte glyph strings drawn with font.drawBytes. drawList puts leftMarker on the first row
     * when items are scrolled off above and rightMarker on the last row when more items follow
     * below; rightMarker also marks one of the layout menu labels.
     */
    public static final byte[] leftMarker = new byte[] {
          -122
          };

    public static final byte[] rightMarker = new byte[] {
          -121
          };

    /**
     * The byte -120 is 0x88 read unsigned, the same code as ELLIPSIS. showFileList measures this
     * byte form with charWidth to reserve room and appends the char form to shortened names, so
     * the two must stay equal.
     */
    private static final byte[] ELLIPSIS_GLYPH = new byte[] {
          -120
          };

    private static final char ELLIPSIS = '\u0088';

    private static final byte[] MARK_GLYPH = new byte[] {
          -119
          };

    /**
     * 0x3b6 is 950 milliseconds. drawStatusBar sets nextStatusTime this far ahead, so while
     * reading the page counter and clock in the bar refresh a little under once a second.
     */
    private static final int STATUS_DELAY = 0x3b6;

    /**
     * First byte of options.dat. loadOptions treats any other first byte as no file and keeps its
     * defaults; saveOptions always writes it first.
     */
    private static final byte OPTIONS_MAGIC = 55;

    /**
     * First byte of a document's state file, checked by loadState and written by saveState.
     */
    private static final byte STATE_MAGIC = 50;

    /**
     * Set when the title screen appears and reset to 0 after the first document finishes opening.
     * STATE_OPEN reads a nonzero value as the first open: it skips the opening message, tries a
     * shorter storage path and keeps the title up for two seconds.
     */
    private long startTime;

    /**
     * UI font for menus, labels and the status bar, chosen by screen width in STATE_INIT. Page
     * text is drawn with the font that STATE_OPEN and ensureDocument pass to pager.configure.
     */
    public static BaseFont font;

    /**
     * Null from the moment openPath, a download or a delete closes a document until STATE_OPEN
     * assigns the next one; ensureDocument starts a new open when it finds null.
     */
    public static ByteSource document = null;
    
    /**
     * Per-document state file, opened in STATE_OPEN from ByteSource.statePath and closed together
     * with document. Its object is also the monitor for saveProgress, loadState and saveState, so
     * their seeks and writes do not interleave.
     */
    private ByteSource stateStore = null;

    /**
     * Path of the document that is open or about to open. It may be a plain file path or carry a
     * resource: or zipfile: prefix; it is stored in options.dat and reopened at start.
     */
    public static String currentPath = "";

    /**
     * Byte offset where the shown page starts. Page numbers are derived as bytePos /
     * AppUi.PAGE_SIZE + 1, so with a PAGE_SIZE of 2000 an offset of 4500 counts as page 3.
     */
    public static int bytePos;

    /**
     * Byte offset where the shown page ends, taken from pager.slotEnd after each layout. A forward
     * turn lays out from here, while a backward turn works from bytePos.
     */
    public static int pageOffset;

    /**
     * Furthest position recorded. saveProgress raises it when bytePos goes past it, handleCancel
     * sets it to pageOffset before jumping to the start, and restorePosition jumps back to it.
     */
    private int lastPosition;

    /**
     * Five bookmark byte offsets, stored in the state file after the code page. Zero counts as an
     * empty slot, so showBookmarkMenu marks only nonzero slots with an asterisk, and a bookmark at
     * offset 0 shows as empty.
     */
    private int bookmarks[] = new int[5];

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Off-screen image for menus and messages; paint copies it to the screen in every state but
     * reading. Its width goes through AppUi.alignToByte, and drawStatusBar divides such a width by
     * 8 to get bytes per row. Its object is the monitor held while drawFooter and drawList draw
     * into it.
     */
    public static Image frameBuffer;

    public static Graphics bufferGraphics;

    /**
     * ExtendedImage view of frameBuffer, blitted directly during start-up and passed to
     * AppUi.invertRegion for the menu title strip.
     */
    public static ExtendedImage bufferImage;

    /**
     * Image, canvas and graphics of the pager slot picked by selectPage. drawFrame draws the menu
     * background into it and drawFooter copies it to frameBuffer; ensureDocument clears all three.
     */
    private Image pageImage;

    private Graphics pageGraphics;

    private ExtendedImage pageCanvas;

    /**
     * Status bar buffer, barHeight rows tall. drawStatusBar renders into it; while reading it is
     * blitted straight to the screen, and after a page turn it is pasted into the page slot so the
     * new page shows it at once.
     */
    private Image barImage;

    private Graphics barGraphics;

    private ExtendedImage barCanvas;

    /**
     * Lays out pages into numbered slots and also runs searches, downloads and index builds. Its
     * requests return at once; this class polls isIdle on later passes to learn that one finished,
     * and calls cancel or cancelAndWait before starting something else.
     */
    private TextPager pager = null;

    /**
     * Written by keyPressed on the event thread, read and reset to CMD_NONE by the worker. It
     * holds one command only, so a newer key replaces one the worker has not yet taken.
     */
    private byte pendingCommand = CMD_NONE;

    private static final int KEY_REPEAT_MS = 500;

    /**
     * Grows while scroll keys arrive less than KEY_REPEAT_MS apart and resets otherwise. Page
     * turns skip (keyRepeatCount + 2) / 3 extra pages, and handleCancel bumps it when a key comes
     * in during a turn.
     */
    private int keyRepeatCount = 0;

    /**
     * Half a second after the last scroll key; registerKeyPress resets keyRepeatCount when a key
     * arrives after this time.
     */
    private long lastKeyTime = System.currentTimeMillis();

    /**
     * Set by every scroll key and cleared when a page turn begins, so handleCancel can tell that a
     * key came in while the pager was still working and restart the turn.
     */
    private boolean inputPending;

    /**
     * True when the last page turn ended normally. It decides whether the next turn shows the
     * generic wait message; it is cleared while a turn runs and after a jump-ahead page number was
     * shown, so that number is not overwritten.
     */
    private boolean ready = true;

    private boolean stopped = false;

    /**
     * Monitor taken when run reads state, and when openPath and the download dialogs set state,
     * subState and the pulse together.
     */
    private Integer lock = new Integer(0);

    private int state;

    /**
     * Step number inside STATE_OPEN, STATE_DOWNLOAD, STATE_SEARCH and the page-turn states, but
     * the menu id in STATE_MENU.
     */
    private int subState;

    /**
     * Cursor row inside the visible window. The list index is scrollOffset + selectedRow, and in
     * the file list file entries begin at index 4.
     */
    public static int selectedRow;

    /**
     * Index of the first visible list item.
     */
    public static int scrollOffset;

    /**
     * Last progress value shown during downloads and searches; setting it to 255 forces the first
     * update to be drawn.
     */
    private int lastProgress;

    /**
     * Rows of the current menu. setMenu installs a new array and updateItem replaces one entry in
     * place.
     */
    public static String[] listItems;

    /**
     * Number of list rows that fit below the title, computed once in STATE_INIT from the UI font
     * height.
     */
    public static int visibleRows;

    /**
     * Marks an option change that needs a new layout. Menu handlers set it, ensureDocument
     * reconfigures the pager and saves the state file while it is set, and menus entered from
     * reading clear it first.
     */
    private boolean dirty;

    /**
     * Index of the last font menu row, which only returns to options; the select handler checks it
     * before treating a row as a font.
     */
    private int fontBackRow;

    /**
     * True when the bookmark menu was opened from the main menu. leaveBookmarkMenu then returns to
     * the main menu on its bookmarks row instead of to the page.
     */
    private boolean fromMainMenu;

    /**
     * Records whether CMD_BACK came from key code -12. In the bookmark menu that key always leaves
     * the menu, while the other back codes jump to the bookmark or last position under the cursor.
     */
    private boolean backKey;

    /**
     * Source passed to pager.loadText, built by the download and web-search dialogs with a '!' and
     * a suffix appended.
     */
    private String downloadUrl;

    /**
     * Local file a download is written to; STATE_DOWNLOAD deletes it first and opens it when the
     * load succeeds.
     */
    private String downloadFile;

    /**
     * First checkbox of the save-name dialog, passed as the last argument of pager.loadText.
     */
    private boolean rawDownload;

    /**
     * Second checkbox of the save-name dialog; when set, STATE_DOWNLOAD also deletes search.txt
     * before the download.
     */
    private boolean clearSearch;

    /**
     * Text of the last search. The '4' key repeats it, and an empty value makes '4' open the
     * search dialog instead.
     */
    private String searchQuery;

    /**
     * Byte offset of the last hit, or 0 before any hit. A repeated search starts one byte past it
     * so the same hit is not found again; a failed search resets it to 0.
     */
    private int searchIndex;

    /**
     * Time of the last key, dialog or page turn; downloads and searches refresh it on every pass
     * too.
     */
    public static long lastActivity = System.currentTimeMillis();

    /**
     * Start of the current page turn. When the page is shown, the time the turn took is added to
     * timerDeadline so layout time does not shorten the page timer.
     */
    private long opStartTime;

    /**
     * Reset when the reminder interval changes, so the new interval counts from that moment.
     */
    public static long lastReminderTime = System.currentTimeMillis();

    /**
     * When nonzero, the time after which the reading state redraws the page, used to remove a
     * timer message shown without a status bar. Page turns and drawFrame clear it.
     */
    private long pendingTimeout = 0L;

    /**
     * Time of the next automatic page turn, 0 when none. Key '7' pushes it back, each turn adds
     * its own duration, and restartTimer sets it a full period ahead.
     */
    private long timerDeadline = 0L;

    /**
     * Earliest time for the next status bar redraw while reading.
     */
    private long nextStatusTime = System.currentTimeMillis();

    /**
     * Active page timer 1 to 3, or 0 for off. run sets it to 0 in every state other than reading
     * and page turns, so opening a menu stops the timer.
     */
    public static int timerIndex = 0;

    /**
     * Auto-off interval in minutes, 0 to 20 in steps of 5; 0 is shown with its own label.
     */
    public static byte autoOffMinutes;

    /**
     * Reminder interval in minutes, 0 to 60 in steps of 10.
     */
    public static byte reminderMinutes;

    /**
     * Extra line spacing from -2 to 3, cycled in the text format menu.
     */
    static byte lineSpacing;

    static boolean justify;

    /**
     * Either 0 or 1. It is compared with pager.style.charset and passed to AppUi.createFont, so a
     * change makes ensureDocument rebuild the page font.
     */
    private static byte upperCase;

    /**
     * Code page 0 to 3, stored both in options.dat and in each document's state file; loadState
     * forces 0 for resource documents.
     */
    private static byte codePage;

    /**
     * Id of the page font; loadOptions falls back to 3 when AppUi.findFontIndex does not know it.
     */
    private static int fontId;

    /**
     * Passed to AppUi.setLight on every key, at start and when the option is toggled.
     */
    private static boolean backlightOn;

    static boolean joinLines;

    static boolean trimSpaces;

    static boolean joinHyphens;

    static boolean hyphenate;

    static boolean showScrollBar;

    /**
     * Status bar placement as the blit and paste code reads it: 0 none, 1 top, 2 bottom. With 0
     * the timer keys report changes as messages instead.
     */
    static byte barPosition;

    static boolean invertText;

    static boolean leftMargin;

    static boolean topMargin;

    static boolean breakSentences;

    static boolean transliterate;

    /**
     * Milliseconds per line for the three page timers, 100 to 2000 in the speed menu. A timer's
     * page period is its value times TextPager.linesPerPage, for example 900 ms × 10 lines = 9000
     * ms.
     */
    private static int[] timerValues = new int[3];

    /**
     * Form fields read by onDialogResult, which trims the inputField text and clears inputField
     * and optionGroup after reading them.
     */
    public static TextField inputField;

    public static TextField nameField;

    /**
     * Selects the branch of onDialogResult. The values handled there match the last argument this
     * class passes to AppUi.showInputForm: 0 go to page, 1 open file, 2 download source, 3 save
     * name, 4 search, 5 web search, 7 delete.
     */
    public static byte dialogType;

    public static ChoiceGroup optionGroup;

    /**
     * Scroll position of the selected file name; reset whenever the file list is rebuilt or the
     * cursor moves in it.
     */
    public static int marqueeOffset = 0;

    public static long marqueeTime = 0L;

    /**
     * Entry to preselect in the next file list, set when leaving a folder or archive so the cursor
     * lands on it; an empty value lets showFileList match currentPath instead.
     */
    private String selectedFolderName = "";

    /**
     * Thread running run; shutdown sets stopped, pulses and joins it.
     */
    private Thread worker = null;

    /**
     * Set by requestQuit; the next paint clears it and quits.
     */
    private static boolean quitPending = false;

    /**
     * Set once the fatal alert is shown; when the canvas is shown again after the alert,
     * showNotify quits.
     */
    private boolean fatalShown = false;

    /**
     * Becomes true when a document first finishes opening. shutdown writes options.dat only then,
     * so a start that never finished opening leaves the help flag that STATE_OPEN stored.
     */
    private boolean documentOpened = false;

    /**
     * True when the screen is at least 128 pixels wide; it picks the larger message box, status
     * bar, UI font and panel sizes.
     */
    private boolean wideScreen;

    /**
     * Width of the list box at the left of menus; the key-label panel of panelWidth lies to its
     * right.
     */
    public static int listWidth;

    public static int panelWidth;

    /**
     * Status bar height: 8 on wide screens, 7 otherwise.
     */
    public static int barHeight;

    /**
     * Wakes the worker. run pauses on it for at most 500 ms, so the reading state also polls
     * timers and the status bar without any pulse.
     */
    private Signal signal = new Signal();

    /**
     * A failure while building the title screen and buffers becomes a fatal alert instead of an
     * exception from the constructor.
     */
    public ReaderCanvas() {
        try {
            initDisplay();
        } catch (Exception e) {
            showFatalError(e.toString() + e.getMessage());
        }
    }

    /**
     * Shows the title image synchronously, creates the frame, message box and status bar buffers,
     * and only then starts the worker in STATE_INIT, which loads fonts and options and opens the
     * first document. Every buffer the worker draws into must exist before it starts.
     */
    private void initDisplay() {
        AppUi.collectGarbageIfLow();
        screenWidth = getWidth();
        screenHeight = getHeight();
        wideScreen = screenWidth >= 128;
        frameBuffer = Image.createImage(AppUi.alignToByte(screenWidth), screenHeight);
        bufferImage = new ExtendedImage(frameBuffer);
        bufferGraphics = frameBuffer.getGraphics();
        String path;
        // The title image is chosen by screen height: at least 150, above 64, or smaller.
        if (screenHeight >= 150) {
            path = "resource:res/title_cx65.png";
        } else if (screenHeight > 64) {
            path = "resource:res/title_sl45.png";
        } else {
            path = "resource:res/title_m50.png";
        }
        // Image.createImage takes the bytes from memory, so the resource is read whole; the file
        // and array references are dropped right after use so the garbage collector can reclaim
        // them before larger allocations.
        ByteSource titleFile = DataSources.openUrl(path);
        int length = titleFile.length;
        byte bytes[] = new byte[length];
        titleFile.readBytes(bytes, 0, length);
        titleFile.close();
        titleFile = null;
        Image title = Image.createImage(bytes, 0, length);
        bytes = null;
        // Centered.
        bufferGraphics.drawImage(title, (screenWidth - title.getWidth()) / 2, (screenHeight - title.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        title = null;
        bufferImage.blitToScreen(0, 0);
        // Starts the two-second minimum for the title screen, which STATE_OPEN waits out after the
        // first layout.
        startTime = System.currentTimeMillis();
        AppUi.collectGarbageIfLow();
        MIDlet1.decoder = new CharTables();
        // Message box and status bar sizes for wide and narrow screens.
        if (wideScreen) {
            AppUi.boxWidth = 96;
            AppUi.boxHeight = 12;
            barHeight = 8;
        } else {
            AppUi.boxWidth = 80;
            AppUi.boxHeight = 11;
            barHeight = 7;
        }
        AppUi.boxImage = Image.createImage(AppUi.boxWidth, AppUi.boxHeight);
        AppUi.boxCanvas = new ExtendedImage(AppUi.boxImage);
        AppUi.boxGraphics = AppUi.boxImage.getGraphics();
        barImage = Image.createImage(AppUi.alignToByte(screenWidth), barHeight);
        barCanvas = new ExtendedImage(barImage);
        barGraphics = barImage.getGraphics();
        barGraphics.setGrayScale(0);
        // The state is set before the worker starts, so its first pass runs STATE_INIT.
        state = STATE_INIT;
        signal.pulse();
        // The constructing thread is raised to maximum priority and the worker set to normal after
        // starting, so key events are taken ahead of layout work.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        worker = new Thread(this);
        worker.start();
        worker.setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * Called after each shown page. It seeks to offset 1, just past the magic byte, and overwrites
     * bytePos; lastPosition follows at offset 5 and is rewritten only when bytePos has gone past
     * it. These offsets must match saveState. Write errors are ignored so reading continues.
     */
    private void saveProgress() {
        if (stateStore == null) {
            return;
        }
        synchronized (stateStore) {
            try {
                stateStore.seek(1);
                stateStore.writeInt(bytePos);
                if (bytePos > lastPosition) {
                    lastPosition = bytePos;
                    stateStore.writeInt(lastPosition);
                }
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Dispatches by command type: EXIT quits, OK and CANCEL finish the open form through
     * onDialogResult, and ITEM commands pass their label to AppUi.setInputFromText.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            MIDlet1.quit();
        } else if (command.getCommandType() == Command.OK) {
            onDialogResult(true);
        } else if (command.getCommandType() == Command.CANCEL) {
            onDialogResult(false);
        } else if (command.getCommandType() == Command.ITEM) {
            AppUi.setInputFromText(command.getLabel());
        }
    }

    /**
     * Held keys are treated as repeated presses, so scrolling accelerates through
     * registerKeyPress.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Counts fast repeats. A key more than KEY_REPEAT_MS after the previous one resets the count
     * to 0; a faster one adds 1 + count / 5. Example: a run of quick presses counts 0, 1, 2, 3, 4,
     * 5, 7, 9, 11, so the step grows faster the longer a key is held.
     */
    private void registerKeyPress() {
        inputPending = true;
        long now = System.currentTimeMillis();
        if (now > lastKeyTime) {
            keyRepeatCount = 0;
        } else {
            keyRepeatCount += 1 + keyRepeatCount / 5;
        }
        lastKeyTime = now + KEY_REPEAT_MS;
    }

    /**
     * Runs on the event thread. It stamps activity, applies the backlight option, maps the key
     * code to a command and pulses the worker. Timer keys act directly on the timer fields, and
     * '4' may cancel a search and start another here rather than in the worker.
     */
    protected final void keyPressed(int keyCode) {
        lastActivity = System.currentTimeMillis();
        AppUi.setLight(backlightOn);
        // In menus key '2' is turned into code -59, one of the up codes below. In the reader '2'
        // selects page timer 2.
        if (state == STATE_MENU && keyCode == KEY_NUM2) {
            keyCode = -59;
        }
        // Device key codes are grouped per command; each group stands for one command whatever the
        // state, and the worker decides what the command means there.
        switch (keyCode) {
            case -62:
            case -11:
            case -4:
                pendingCommand = CMD_SELECT;
                break;
            case -61:
            case -12:
            case -1:
                pendingCommand = CMD_BACK;
                backKey = keyCode == -12;
                break;
            case -60:
            case -14:
            case KEY_NUM0:
            case KEY_NUM8:
                pendingCommand = CMD_DOWN;
                registerKeyPress();
                break;
            case -59:
            case -13:
                pendingCommand = CMD_UP;
                registerKeyPress();
                break;
            case -26:
            case KEY_NUM5:
                pendingCommand = CMD_INFO;
                break;
            // Outside reading '1' asks to delete the selected file; in reading it falls through
            // and selects timer 1 like '2' and '3'.
            case KEY_NUM1:
                if (state != STATE_READING) {
                    pendingCommand = CMD_DELETE;
                }
                // falls through to the timer keys
            case KEY_NUM2:
            case KEY_NUM3:
                if (state == STATE_READING) {
                    // Keys '1' to '3' select page timer 1 to 3. Pressing the active timer's key
                    // again turns the timer off.
                    int timerNumber = keyCode - KEY_NUM1 + 1;
                    // KEY_NUM1 to KEY_NUM3 are consecutive, so the subtraction above yields 1, 2
                    // or 3.
                    if (timerIndex == timerNumber) {
                        timerIndex = 0;
                        timerDeadline = 0L;
                        // Without a status bar the change is shown as a message, and
                        // pendingTimeout makes the reading state redraw the page a second later to
                        // remove it.
                        if (barPosition == 0) {
                            AppUi.showMessage(AppUi.resourceStrings[28]);
                            pendingTimeout = System.currentTimeMillis() + 1000L;
                        }
                    } else {
                        long remaining;
                        if (timerIndex == 0) {
                            remaining = 0L;
                        } else {
                            remaining = timerDeadline - System.currentTimeMillis();
                            if (remaining < 0L) {
                                remaining = 0L;
                            }
                            // The time left is rescaled from the old period to the new one.
                            long period = timerValues[timerNumber - 1] * TextPager.linesPerPage;
                            // Example: timer 1 at 1200 ms per line with 10 lines per page has 6000
                            // ms left of 12000; switching to timer 3 at 600 ms per line gives a
                            // period of 6000, and 6000 × 6000 / 12000 = 3000 ms left, the same
                            // fraction of the new period.
                            remaining = remaining * period / (timerValues[timerIndex - 1] * TextPager.linesPerPage);
                            if (period < 0) {
                                remaining = 0L;
                            }
                        }
                        timerIndex = timerNumber;
                        // The next turn comes when the time left has passed, at once for a timer
                        // started from off. Without a status bar it comes one second later, so
                        // the message stays readable.
                        timerDeadline = System.currentTimeMillis() + remaining;
                        if (barPosition == 0) {
                            AppUi.showMessage(AppUi.resourceStrings[29] + timerNumber);
                            timerDeadline += 1000L;
                        }
                    }
                }
                break;
            case KEY_NUM4:
                // Pressed during a search, '4' cancels it and clears the query, so the code below
                // opens the search dialog instead of repeating the search.
                if (state == STATE_SEARCH) {
                    pager.cancelAndWait();
                    state = STATE_READING;
                    searchQuery = "";
                }
                if (state == STATE_READING) {
                    // With no previous query the bookmark menu is drawn first and the search form
                    // opened over it, the same form its search row opens.
                    if (searchQuery.equals("")) {
                        dirty = false;
                        showBookmarkMenu(true);
                        pendingCommand = CMD_NONE;
                        AppUi.showInputForm(AppUi.resourceStrings[56], TextField.URL, searchQuery, (byte) 4);
                    } else {
                        state = STATE_SEARCH;
                        subState = 0;
                        signal.pulse();
                        // A repeated search starts one byte past the last hit so it moves on to
                        // the next one; 0 means no hit yet, so the search starts at the document
                        // start.
                        if (searchIndex > 0) {
                            searchIndex++;
                        }
                        pager.search(searchQuery, searchIndex);
                    }
                }
                break;
            case KEY_NUM6:
                // '6' opens the go-to-page dialog when the reading state handles it.
                pendingCommand = CMD_GOTO;
                break;
            case KEY_NUM7:
                // '7' pushes the next timed page turn back by three seconds.
                timerDeadline += 3000L;
                break;
            default:
                break;
        }
        // Every key pulses, so the worker wakes at once instead of after its 500 ms pause.
        signal.pulse();
    }

    /**
     * Points the page fields at the slot pager.releaseSlot returns for bytePos; the menu
     * background is then drawn into that slot's image.
     */
    private void selectPage() {
        int slot = pager.releaseSlot(bytePos);
        pageImage = pager.pageImages[slot];
        pageCanvas = pager.pageCanvases[slot];
        pageGraphics = pager.pageGraphics[slot];
    }

    /**
     * Builds a menu background in the page image: a dithered fill over the whole screen, a white
     * list box with a black outline and a thicker right edge, and two label boxes at the bottom
     * right. drawFooter copies the result to the frame buffer.
     */
    private void drawFrame() {
        pendingTimeout = 0L;
        selectPage();
        pageGraphics.setClip(0, 0, screenWidth, screenHeight);
        pageGraphics.setClip(0, 0, screenWidth, screenHeight);
        pageCanvas.clear((byte) 0);
        // One pattern row is all 0xAA bytes and the next all 0x55, so pixels alternate in both
        // directions; each setPixels call paints two rows, hence the step of 2 in the loop below.
        int bytesPerRow = pageImage.getWidth() / 8;
        byte[] pattern = new byte[bytesPerRow * 2];

        int i;
        for (i = 0; i < bytesPerRow; ++i) {
            pattern[i] = -86;
            pattern[i + bytesPerRow] = 85;
        }

        // dithered background behind the menu box
        for (i = 0; i < screenHeight; i += 2) {
            pageCanvas.setPixels(pattern, 0, i, bytesPerRow * 8, 2);
        }

        pattern = null;
        pageGraphics.setGrayScale(255);
        pageGraphics.fillRect(2, 4, listWidth - 2, screenHeight - 6);
        pageGraphics.fillRect(2, 2, listWidth - 3, 2);
        pageGraphics.setGrayScale(0);
        pageGraphics.drawLine(2, 2, listWidth - 2, 2);
        pageGraphics.drawLine(2, 2, 2, screenHeight - 3);
        pageGraphics.drawLine(2, screenHeight - 3, listWidth - 5, screenHeight - 3);
        pageGraphics.drawLine(listWidth - 2, 2, listWidth - 2, screenHeight - 6);
        pageGraphics.drawLine(3, screenHeight - 2, listWidth - 2, screenHeight - 2);
        pageGraphics.drawLine(listWidth - 6, screenHeight - 2, listWidth - 2, screenHeight - 6);
        pageGraphics.drawLine(listWidth - 7, screenHeight - 2, listWidth - 3, screenHeight - 6);
        pageGraphics.drawLine(listWidth - 1, 4, listWidth + 1, 4);
        pageGraphics.drawLine(listWidth - 1, 5, listWidth + 1, 5);
        pageGraphics.drawLine(listWidth, 4, listWidth, screenHeight - 5);
        pageGraphics.drawLine(listWidth + 1, 4, listWidth + 1, screenHeight - 5);
        pageGraphics.drawLine(listWidth - 2, screenHeight - 2, listWidth + 1, screenHeight - 5);
        pageGraphics.drawLine(listWidth - 3, screenHeight - 2, listWidth, screenHeight - 5);
        pageGraphics.drawLine(listWidth - 4, screenHeight - 2, listWidth - 1, screenHeight - 5);
        // The two label boxes sit at the same y values that drawFooter uses for the left and right
        // key labels.
        AppUi.drawLabelBox(pageGraphics, screenHeight - 15 - font.lineHeight * 2);
        AppUi.drawLabelBox(pageGraphics, screenHeight - 9 - font.lineHeight);
    }

    /**
     * Copies the prepared page image to the frame buffer, centers the two key labels over the
     * right panel at the label box heights, and writes the title at the top left with that strip
     * inverted. Example: screenWidth 132 and panelWidth 39 put the center at 111, so a label 20
     * pixels wide starts at x 101.
     */
    private void drawFooter(String title, String leftLabel, String rightLabel) {
        synchronized (frameBuffer) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int topY = screenHeight - 15 - font.lineHeight * 2;
            int bottomY = screenHeight - 9 - font.lineHeight;
            font.drawString(bufferGraphics, screenWidth - 2 - panelWidth / 2 - font.stringWidth(leftLabel) / 2, topY + 2, leftLabel);
            font.drawString(bufferGraphics, screenWidth - 2 - panelWidth / 2 - font.stringWidth(rightLabel) / 2, bottomY + 2, rightLabel);
            font.drawString(bufferGraphics, 4, 4, title);
            AppUi.invertRegion(3, 3, listWidth - 5, font.lineHeight + 2, bufferImage);
        }
    }

    /**
     * Clears the list area in the frame buffer and draws up to visibleRows items from
     * scrollOffset, one every lineHeight + 1 pixels starting at y 8 + lineHeight. The frame buffer
     * monitor is released before the cursor line is drawn and repaint copies the buffer to the
     * screen.
     */
    private void drawList() {
        synchronized (frameBuffer) {
            int row = 0;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setGrayScale(255);
            bufferGraphics.fillRect(4, 13, listWidth - 7, screenHeight - 18);
            bufferGraphics.fillRect(4, screenHeight - 5, listWidth - 8, 1);
            bufferGraphics.fillRect(4, screenHeight - 4, listWidth - 9, 1);

            for (; row < visibleRows
                  && row + scrollOffset < listItems.length; ++row) {
                font.drawString(bufferGraphics, 6, 8 + font.lineHeight + row * (font.lineHeight + 1), listItems[row + scrollOffset]);
            }

            // Both markers sit at x listWidth - 10, on the first and the last visible row.
            if (scrollOffset > 0) {
                font.drawBytes(bufferGraphics, listWidth - 10, 8 + font.lineHeight, leftMarker, 0, 1, false);
            }

            if (scrollOffset + visibleRows < listItems.length) {
                font.drawBytes(bufferGraphics, listWidth - 10, 8 + font.lineHeight + (font.lineHeight + 1) * (visibleRows - 1), rightMarker, 0, 1, false);
            }
        }

        AppUi.drawCursorLine();
        repaint();
    }

    /**
     * Worker loop. Each pass waits for a pulse or 500 ms, reads state under lock and performs one
     * step of that state. Long jobs keep their progress in subState and poll the pager on later
     * passes, so keys are seen between steps. Any exception raises the fatal alert, which leaves
     * the worker idling in STATE_FATAL.
     */
    public final void run() {
        while (!stopped) {
            signal.pause(0x1f4L);

            try {
                int current;
                synchronized (lock) {
                    current = state;
                }

                // Leaving reading for a menu, dialog or other task turns the page timer off.
                if (current != STATE_READING && current != STATE_NEXT_PAGE && current != STATE_REDRAW && current != STATE_PREV_PAGE) {
                    timerIndex = 0;
                }

                switch (current) {
                    case STATE_READING:
                        // In reading the checks run in order, and only one acts per pass: a due
                        // message timeout redraws the page, else a due page timer turns it, else
                        // the status bar is refreshed and a pending key is acted on.
                        AppUi.checkTimers();
                        if (pendingTimeout != 0L && pendingTimeout < System.currentTimeMillis()) {
                            state = STATE_REDRAW;
                            subState = 0;
                            signal.pulse();
                            pendingTimeout = 0L;
                        } else if (timerIndex != 0 && timerDeadline != 0L && timerDeadline < System.currentTimeMillis()) {
                            state = STATE_NEXT_PAGE;
                            subState = 0;
                            signal.pulse();
                            restartTimer();
                        } else {
                            // With a status bar it is redrawn at most every STATUS_DELAY ms and
                            // blitted at the top for 1 or the bottom for 2.
                            if (nextStatusTime < System.currentTimeMillis() && barPosition != 0) {
                                drawStatusBar();
                                if (barPosition == 1) {
                                    barCanvas.blitToScreen(0, 0);
                                } else {
                                    barCanvas.blitToScreen(0, screenHeight - barHeight);
                                }
                            }

                            switch (pendingCommand) {
                                case CMD_UP:
                                    // A manual turn restarts the page timer, so the next timed
                                    // turn counts from this page.
                                    restartTimer();
                                    // At offset 0 there is no previous page, so up only clears the
                                    // command.
                                    if (bytePos > 0) {
                                        state = STATE_PREV_PAGE;
                                        subState = 0;
                                        signal.pulse();
                                    }

                                    pendingCommand = CMD_NONE;
                                    break;
                                case CMD_DOWN:
                                    restartTimer();
                                    state = STATE_NEXT_PAGE;
                                    subState = 0;
                                    signal.pulse();
                                    pendingCommand = CMD_NONE;
                                    break;
                                // Select opens the main menu and back the bookmark menu; dirty is
                                // cleared first so only changes made in the menu trigger a new
                                // layout.
                                case CMD_SELECT:
                                    dirty = false;
                                    showMainMenu(0);
                                    pendingCommand = CMD_NONE;
                                    break;
                                case CMD_BACK:
                                    dirty = false;
                                    showBookmarkMenu(true);
                                    pendingCommand = CMD_NONE;
                                    break;
                                case CMD_INFO:
                                    state = STATE_INFO;
                                    signal.pulse();
                                    pendingCommand = CMD_NONE;
                                    break;
                                case CMD_GOTO:
                                    showBookmarkMenu(true);
                                    pendingCommand = CMD_NONE;
                                    // The go-to form is prefilled with the page number of
                                    // pageOffset, the end of the shown page.
                                    AppUi.showInputForm(AppUi.resourceStrings[55], TextField.NUMERIC, String.valueOf(pageOffset / AppUi.PAGE_SIZE + 1), (byte) 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Page turns and redraws run in steps. Step 0 moves the position for fast
                    // repeats and cancels pager work, then leaves the inner switch and runs the
                    // start code below in the same pass. Step 1 retries that start until the pager
                    // is idle. Step 2 waits for the layout and shows the page.
                    case STATE_NEXT_PAGE:
                    case STATE_PREV_PAGE:
                    case STATE_REDRAW: {
                        pendingTimeout = 0L;
                        lastActivity = System.currentTimeMillis();
                        switch (subState) {
                            case 0: {
                                inputPending = false;
                                opStartTime = System.currentTimeMillis();
                                // Extra pages skipped for fast repeats: (count + 2) / 3 blocks of
                                // AppUi.PAGE_SIZE. A single press has count 0 and step 0, so the
                                // turn just lays out from pageOffset; counts 1 to 3 skip one
                                // block, 4 to 6 two, and so on.
                                int step = (keyRepeatCount + 2) / 3 * AppUi.PAGE_SIZE;
                                switch (state) {
                                    case STATE_NEXT_PAGE:
                                        bytePos += step;
                                        pageOffset += step;
                                        // Both offsets are clamped to the document length, so a
                                        // long jump ends at the last page.
                                        if (pageOffset > document.length) {
                                            pageOffset = document.length;
                                        }

                                        if (bytePos > document.length) {
                                            bytePos = document.length;
                                        }

                                        // During fast repeats the target page number is shown, and
                                        // ready is cleared so the generic wait message below does
                                        // not replace it.
                                        if (keyRepeatCount != 0) {
                                            AppUi.showMessage(AppUi.resourceStrings[57] + (bytePos / AppUi.PAGE_SIZE + 1));
                                            ready = false;
                                        }
                                        break;
                                    case STATE_PREV_PAGE:
                                        bytePos -= step;
                                        pageOffset -= step;
                                        // Both offsets are clamped at 0, so jumping back stops at
                                        // the document start.
                                        if (bytePos < 0) {
                                            bytePos = 0;
                                        }

                                        if (pageOffset < 0) {
                                            pageOffset = 0;
                                        }

                                        if (keyRepeatCount != 0) {
                                            AppUi.showMessage(AppUi.resourceStrings[57] + (pageOffset / AppUi.PAGE_SIZE + 1));
                                            ready = false;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                subState = 1;
                                // Cancels pager work still running, such as the prefetch started
                                // after the previous page; the start code below only acts once the
                                // pager is idle.
                                if (!pager.isIdle()) {
                                    pager.cancel();
                                }
                                break;
                            }
                            case 1:
                                break;
                            case 2: {
                                // Once the pager is idle the laid-out slot is shown: its start and
                                // end become bytePos and pageOffset, the status bar is pasted in
                                // at the chosen edge, the slot is blitted and progress is saved.
                                if (pager.isIdle()) {
                                    bytePos = pager.slotStart[pager.slotIndex];
                                    pageOffset = pager.slotEnd[pager.slotIndex];
                                    if (barPosition != 0) {
                                        pager.pageGraphics[pager.slotIndex].setClip(0, 0, screenWidth, screenHeight);
                                        if (barPosition == 1) {
                                            pager.pageGraphics[pager.slotIndex].drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            pager.pageGraphics[pager.slotIndex].drawImage(barImage, 0, screenHeight - barHeight, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }

                                    pager.pageCanvases[pager.slotIndex].blitToScreen(0, 0);
                                    saveProgress();
                                    // prepare the page that will most likely be needed next
                                    switch (state) {
                                        // A forward turn or redraw prepares the page after
                                        // pageOffset; a backward turn prepares the one before
                                        // bytePos.
                                        case STATE_NEXT_PAGE:
                                        case STATE_REDRAW:
                                            pager.nextPage(pageOffset);
                                            break;
                                        case STATE_PREV_PAGE:
                                            pager.prevPage(bytePos);
                                            break;
                                        default:
                                            break;
                                    }

                                    state = STATE_READING;
                                    pendingCommand = CMD_NONE;
                                    signal.pulse();
                                    ready = true;
                                    // The turn's duration is added back, so layout time does not
                                    // count against the page timer.
                                    timerDeadline += System.currentTimeMillis() - opStartTime;
                                    // continue skips the ready = false at the end of this case,
                                    // leaving ready true for the next turn.
                                    continue;
                                }

                                // While waiting, the document's load progress is shown whenever it
                                // reports a non-negative value.
                                int progress = document.getProgress();
                                if (progress >= 0) {
                                    AppUi.showProgress(progress, -1, 0);
                                }

                                // handleCancel lets a new scroll key restart the turn, or select
                                // and back abandon it.
                                handleCancel();
                                continue;
                            }
                            default:
                                continue;
                        }

                        // The wait message shows only when the previous turn ended normally and no
                        // jump page number is on screen.
                        boolean showWaitMessage = ready;
                        if (pager.isIdle()) {
                            // subState becomes 2 before the request, so the next pass waits for
                            // its result. A false return from nextPage or prevPage skips the wait
                            // message.
                            subState = 2;
                            signal.pulse();
                            boolean started = false;
                            switch (state) {
                                case STATE_NEXT_PAGE:
                                    started = pager.nextPage(pageOffset);
                                    break;
                                case STATE_PREV_PAGE:
                                    started = pager.prevPage(bytePos);
                                    break;
                                case STATE_REDRAW:
                                    // A redraw lays out from bytePos itself, so pageOffset is
                                    // moved there first.
                                    pageOffset = bytePos;
                                    started = pager.nextPage(bytePos);
                                    break;
                                default:
                                    break;
                            }

                            if (!started) {
                                showWaitMessage = false;
                            }
                        } else {
                            handleCancel();
                        }

                        if (showWaitMessage) {
                            AppUi.showMessage(AppUi.resourceStrings[57]);
                        }

                        ready = false;
                        break;
                    }
                    // Menu step. Up and down move the cursor with wrap-around, select and info act
                    // on the row according to the menu id in subState, back returns one level, and
                    // '1' in the file list asks to delete. Each pass handles one command.
                    case STATE_MENU: {
                        AppUi.checkTimers();
                        // Absolute list index of the cursor, used by every select branch.
                        int selection = scrollOffset + selectedRow;
                        switch (pendingCommand) {
                            case CMD_UP:
                                // In the file list the selected name's marquee is reset before the
                                // cursor moves.
                                if (subState == MENU_FILES) {
                                    marqueeOffset = 0;
                                    AppUi.drawSelectedRow(true);
                                }

                                // Inside the window the cursor moves one row with a partial
                                // repaint. At the window top the window scrolls back up to a full
                                // page with the cursor on the item above. At the list start the
                                // cursor wraps to the last item.
                                if (selectedRow > 0) {
                                    repaintRow(selectedRow - 1);
                                } else if (scrollOffset > 0) {
                                    // Example: visibleRows 5, scrollOffset 7, cursor row 0 on item
                                    // 7. After this decrement and four loop steps scrollOffset is
                                    // 2 and the cursor row 4, on item 6, now at the window bottom.
                                    --scrollOffset;

                                    for (int i = 0; i < visibleRows - 1 && scrollOffset > 0; ++i) {
                                        --scrollOffset;
                                        ++selectedRow;
                                    }

                                    drawList();
                                } else {
                                    // Wrap to the end: with 12 items and 5 rows scrollOffset
                                    // becomes 7 and the cursor row 4, item 11; with 3 items
                                    // scrollOffset stays 0 and the row is clamped to 2.
                                    scrollOffset = listItems.length - visibleRows;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                    }

                                    selectedRow = visibleRows - 1;
                                    if (selectedRow > listItems.length - 1) {
                                        selectedRow = listItems.length - 1;
                                    }

                                    drawList();
                                }

                                pendingCommand = CMD_NONE;
                                break;
                            case CMD_DOWN:
                                if (subState == MENU_FILES) {
                                    marqueeOffset = 0;
                                    AppUi.drawSelectedRow(true);
                                }

                                // Inside the window the cursor moves down one row, or wraps to the
                                // top when it is already on the last item. At the window bottom
                                // the window scrolls forward up to a full page.
                                if (selectedRow < visibleRows - 1) {
                                    if (selectedRow + scrollOffset < listItems.length - 1) {
                                        repaintRow(selectedRow + 1);
                                    } else {
                                        scrollOffset = 0;
                                        selectedRow = 0;
                                        drawList();
                                    }
                                } else if (scrollOffset + selectedRow < listItems.length - 1) {
                                    // Example: 12 items, visibleRows 5, cursor row 4 on item 4.
                                    // After this increment and four loop steps scrollOffset is 5
                                    // and the cursor row 0, on item 5 at the window top.
                                    ++scrollOffset;

                                    for (int i = 0; i < visibleRows - 1 && scrollOffset < listItems.length - visibleRows; ++i) {
                                        ++scrollOffset;
                                        --selectedRow;
                                    }

                                    drawList();
                                } else {
                                    scrollOffset = 0;
                                    selectedRow = 0;
                                    drawList();
                                }

                                pendingCommand = CMD_NONE;
                                break;
                            // Select and info both activate the row under the cursor.
                            case CMD_SELECT:
                            case CMD_INFO:
                                switch (subState) {
                                    case MENU_MAIN:
                                        // Main menu rows act as: 0 file list, 1 options, 2
                                        // bookmarks, 3 help resource, 4 back to the page, 5 quit.
                                        // The order must match the items built in showMainMenu.
                                        switch (selection) {
                                            case 0:
                                                showFileList();
                                                break;
                                            case 1:
                                                showOptionsMenu(0);
                                                break;
                                            case 2:
                                                showBookmarkMenu(false);
                                                break;
                                            case 3:
                                                // ensureDocument applies pending option changes
                                                // before openPath replaces the document with the
                                                // help resource.
                                                ensureDocument();
                                                openPath(AppUi.RES_HELP);
                                                break;
                                            case 4:
                                                // ensureDocument returns false when no document is
                                                // open, having already started an open, so the
                                                // redraw is requested only on true.
                                                if (ensureDocument()) {
                                                    state = STATE_REDRAW;
                                                    subState = 0;
                                                    signal.pulse();
                                                }
                                                break;
                                            case 5:
                                                requestQuit();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case MENU_FILES: {
                                        // Rows 0 to 2 open the forms for opening a file by name,
                                        // downloading and a web search; row 3 is the separator and
                                        // does nothing. File entries start at row 4.
                                        if (selection == 0) {
                                            AppUi.showInputForm(AppUi.resourceStrings[53], TextField.URL, "", (byte) 1);
                                            break;
                                        }

                                        if (selection == 1) {
                                            AppUi.showInputForm(AppUi.resourceStrings[54], TextField.URL, "", (byte) 2);
                                            break;
                                        }

                                        if (selection == 2) {
                                            AppUi.showInputForm(AppUi.resourceStrings[105], TextField.URL, "", (byte) 5);
                                            break;
                                        }

                                        if (selection == 3) {
                                            break;
                                        }

                                        // Index into AppUi.fileNames, past the four fixed rows.
                                        int fileIndex = selection - 4;
                                        selectedFolderName = "";
                                        String entryPath = selectedEntryPath();
                                        // Inside an archive, '\..' leaves it for the folder that
                                        // holds it and preselects the archive. Example: currentDir
                                        // a:\books\x.zip becomes a:\books\ with X.ZIP preselected;
                                        // with no separator the root '.' is used.
                                        if (DirectoryLister.isArchive(AppUi.currentDir)) {
                                            if (AppUi.fileNames[fileIndex].equals("\\..")) {
                                                // Searching from length - 2 skips the trailing
                                                // separator and finds the parent's.
                                                int slash = AppUi.currentDir.lastIndexOf('\\', AppUi.currentDir.length() - 2);
                                                if (slash < 0) {
                                                    selectedFolderName = AppUi.currentDir.toUpperCase();
                                                    AppUi.currentDir = ".";
                                                } else {
                                                    selectedFolderName = AppUi.currentDir.substring(slash + 1).toUpperCase();
                                                    AppUi.currentDir = AppUi.currentDir.substring(0, slash + 1);
                                                }

                                                showFileList();
                                                break;
                                            }

                                            // Any other archive entry opens through a zipfile:
                                            // path made of the archive path and the entry name
                                            // joined by a comma.
                                            ensureDocument();
                                            openPath("zipfile:" + AppUi.currentDir + "," + AppUi.fileNames[fileIndex]);
                                            break;
                                        }

                                        // An archive file in a folder is entered like a folder.
                                        if (DirectoryLister.isArchive(entryPath)) {
                                            AppUi.currentDir = entryPath;
                                            showFileList();
                                            break;
                                        }

                                        // The root and storage entries switch to the fixed
                                        // locations "." and "4:\".
                                        if (AppUi.fileNames[fileIndex].equals(AppUi.rootLabel)) {
                                            AppUi.currentDir = ".";
                                            showFileList();
                                            break;
                                        }

                                        if (AppUi.fileNames[fileIndex].equals(AppUi.storageLabel)) {
                                            AppUi.currentDir = "4:\\";
                                            showFileList();
                                            break;
                                        }

                                        // Folder entries begin with '\'. '..' at the root '.' or
                                        // at storage moves to "a:\" and preselects the entry that
                                        // was left.
                                        if (AppUi.fileNames[fileIndex].startsWith("\\")) {
                                            if (AppUi.fileNames[fileIndex].equals("\\..")) {
                                                if (AppUi.isCurrentDirDot()) {
                                                    selectedFolderName = AppUi.rootLabel;
                                                    AppUi.currentDir = "a:\\";
                                                } else if (AppUi.currentDir.equals("4:\\")) {
                                                    selectedFolderName = AppUi.storageLabel;
                                                    AppUi.currentDir = "a:\\";
                                                } else {
                                                    // Otherwise the last folder is removed. Example:
                                                    // a:\books\old\ becomes a:\books\ with "\old"
                                                    // preselected, the same form as its folder entry; a
                                                    // one-level path with no other separator goes back
                                                    // to '.'.
                                                    int slash = AppUi.currentDir.lastIndexOf('\\', AppUi.currentDir.length() - 2);
                                                    if (slash == -1) {
                                                        selectedFolderName = "\\" + AppUi.currentDir.substring(0, AppUi.currentDir.length() - 1);
                                                        AppUi.currentDir = ".";
                                                    } else {
                                                        selectedFolderName = AppUi.currentDir.substring(slash, AppUi.currentDir.length() - 1);
                                                        AppUi.currentDir = AppUi.currentDir.substring(0, slash + 1);
                                                    }
                                                }
                                            } else if (AppUi.isCurrentDirDot()) {
                                                // Entering a folder drops its leading '\' and adds a
                                                // trailing one; at the root the name alone becomes
                                                // the path.
                                                AppUi.currentDir = AppUi.fileNames[fileIndex].substring(1) + "\\";
                                            } else {
                                                AppUi.currentDir = AppUi.currentDir + AppUi.fileNames[fileIndex].substring(1) + "\\";
                                            }

                                            showFileList();
                                            break;
                                        }

                                        // Plain files open by full path after pending option
                                        // changes are applied.
                                        ensureDocument();
                                        openPath(selectedEntryPath());
                                        break;
                                    }
                                    case MENU_OPTIONS:
                                        switch (selection) {
                                            case 0:
                                                showFontMenu();
                                                break;
                                            case 1:
                                                showTextFormatMenu();
                                                break;
                                            case 2:
                                                showLayoutMenu();
                                                break;
                                            case 3:
                                                showCodePageMenu();
                                                break;
                                            case 4:
                                                showSpeedMenu(0);
                                                break;
                                            case 5:
                                                // The backlight toggle takes effect at once as well
                                                // as on later keys.
                                                backlightOn = !backlightOn;
                                                updateItem(5, AppUi.decorateLabel(AppUi.resourceStrings[16], backlightOn));
                                                AppUi.setLight(backlightOn);
                                                break;
                                            case 6:
                                                // Auto-off cycles 0, 5, 10, 15, 20 minutes and back
                                                // to 0. Zero is shown with its own label.
                                                autoOffMinutes = (byte)(autoOffMinutes + 5);
                                                if (autoOffMinutes > 20) {
                                                    autoOffMinutes = 0;
                                                }

                                                if (autoOffMinutes != 0) {
                                                    updateItem(6, AppUi.resourceStrings[17] + autoOffMinutes);
                                                    break;
                                                }
                                                updateItem(6, AppUi.resourceStrings[17] + AppUi.resourceStrings[89]);
                                                break;
                                            case 7:
                                                // lastReminderTime restarts so the new reminder
                                                // interval counts from this change.
                                                lastReminderTime = System.currentTimeMillis();
                                                // The reminder cycles in steps of 10 minutes up to
                                                // 60 and back to 0.
                                                reminderMinutes = (byte)(reminderMinutes + 10);
                                                if (reminderMinutes > 60) {
                                                    reminderMinutes = 0;
                                                }

                                                if (reminderMinutes != 0) {
                                                    updateItem(7, AppUi.resourceStrings[18] + reminderMinutes);
                                                    break;
                                                }
                                                updateItem(7, AppUi.resourceStrings[18] + AppUi.resourceStrings[89]);
                                                break;
                                            case 8:
                                                showMainMenu(1);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case MENU_BOOKMARKS:
                                        switch (selection) {
                                            case 0:
                                                AppUi.showInputForm(AppUi.resourceStrings[55], TextField.NUMERIC, String.valueOf(pageOffset / AppUi.PAGE_SIZE + 1), (byte) 0);
                                                break;
                                            case 1:
                                                AppUi.showInputForm(AppUi.resourceStrings[56], TextField.URL, searchQuery, (byte) 4);
                                                break;
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                                storeBookmark(selection - 2);
                                                if (ensureDocument()) {
                                                    state = STATE_REDRAW;
                                                    subState = 0;
                                                    signal.pulse();
                                                }
                                                break;
                                            case 7:
                                                restorePosition();
                                                break;
                                            case 8:
                                                showMainMenu(2);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case MENU_FONTS:
                                        switch (selection) {
                                            case 0:
                                                // upperCase toggles between 0 and 1; ensureDocument
                                                // sees the change against pager.style.charset and
                                                // rebuilds the page font.
                                                if (upperCase != 0) {
                                                    upperCase = 0;
                                                } else {
                                                    upperCase = 1;
                                                }

                                                updateItem(0, AppUi.decorateLabel(AppUi.resourceStrings[99], upperCase != 0));
                                                dirty = true;
                                                break;
                                            case 1:
                                                // The label's mark shows the inverse of
                                                // transliterate, the same way showFontMenu builds
                                                // it.
                                                transliterate = !transliterate;
                                                updateItem(1, AppUi.decorateLabel(AppUi.resourceStrings[108], !transliterate));
                                                dirty = true;
                                                break;
                                            // Row 2 is the separator.
                                            case 2:
                                                break;
                                            default:
                                                // Rows from 3 are fonts, mapped to AppUi.fontIds by
                                                // row - 3; the back row follows the fonts, so it is
                                                // checked first.
                                                if (selection == fontBackRow) {
                                                    showOptionsMenu(0);
                                                    break;
                                                }
                                                fontId = AppUi.fontIds[selection - 3];
                                                showOptionsMenu(0);
                                                break;
                                        }
                                        break;
                                    case MENU_TEXT_FORMAT:
                                        switch (selection) {
                                            case 0:
                                                joinLines = !joinLines;
                                                updateItem(0, AppUi.decorateLabel(AppUi.resourceStrings[36], joinLines));
                                                dirty = true;
                                                break;
                                            case 1:
                                                trimSpaces = !trimSpaces;
                                                updateItem(1, AppUi.decorateLabel(AppUi.resourceStrings[37], trimSpaces));
                                                dirty = true;
                                                break;
                                            case 2:
                                                joinHyphens = !joinHyphens;
                                                updateItem(2, AppUi.decorateLabel(AppUi.resourceStrings[38], joinHyphens));
                                                dirty = true;
                                                break;
                                            case 3:
                                                hyphenate = !hyphenate;
                                                updateItem(3, AppUi.decorateLabel(AppUi.resourceStrings[39], hyphenate));
                                                dirty = true;
                                                break;
                                            case 4:
                                                justify = !justify;
                                                updateItem(4, AppUi.decorateLabel(AppUi.resourceStrings[40], justify));
                                                dirty = true;
                                                break;
                                            case 5:
                                                // lineSpacing cycles -2 to 3.
                                                lineSpacing++;
                                                if (lineSpacing > 3) {
                                                    lineSpacing = -2;
                                                }
                                                updateItem(5, AppUi.resourceStrings[41] + lineSpacing);
                                                dirty = true;
                                                break;
                                            case 6:
                                                breakSentences = !breakSentences;
                                                updateItem(6, AppUi.decorateLabel(AppUi.resourceStrings[42], breakSentences));
                                                dirty = true;
                                                break;
                                            case 7:
                                                showOptionsMenu(1);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case MENU_LAYOUT:
                                        switch (selection) {
                                            case 0:
                                                showScrollBar = !showScrollBar;
                                                updateItem(0, AppUi.decorateLabel(AppUi.resourceStrings[44], showScrollBar));
                                                dirty = true;
                                                break;
                                            case 1:
                                                // barPosition cycles 0, 1, 2, and
                                                // AppUi.barPositionLabel builds the label from the
                                                // new value.
                                                ++barPosition;
                                                if (barPosition > 2) {
                                                    barPosition = 0;
                                                }

                                                updateItem(1, AppUi.barPositionLabel());
                                                dirty = true;
                                                break;
                                            case 2:
                                                // Both margin rows share one label string and are
                                                // told apart by the glyph appended to it.
                                                leftMargin = !leftMargin;
                                                updateItem(2, AppUi.decorateLabel(AppUi.resourceStrings[46] + new String(ELLIPSIS_GLYPH), leftMargin));
                                                dirty = true;
                                                break;
                                            case 3:
                                                topMargin = !topMargin;
                                                updateItem(3, AppUi.decorateLabel(AppUi.resourceStrings[46] + new String(rightMarker), topMargin));
                                                dirty = true;
                                                break;
                                            case 4:
                                                invertText = !invertText;
                                                updateItem(4, AppUi.decorateLabel(AppUi.resourceStrings[47], invertText));
                                                dirty = true;
                                                break;
                                            case 5:
                                                showOptionsMenu(2);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case MENU_CODE_PAGE:
                                        // Rows 0 to 3 set codePage; the last row only goes back.
                                        if (selection < 4) {
                                            codePage = (byte) selection;
                                            dirty = true;
                                            showOptionsMenu(3);
                                            break;
                                        }

                                        showOptionsMenu(3);
                                        break;
                                    case MENU_SPEEDS: {
                                        int timer = selection;
                                        // Each select adds 100 ms per line, and values above 2000
                                        // wrap to 100; row 3 returns to options on its own row.
                                        if (timer < 3) {
                                            timerValues[timer] += 100;
                                            if (timerValues[timer] > 2000) {
                                                timerValues[timer] = 100;
                                            }

                                            updateItem(timer, AppUi.resourceStrings[80] + (timer + 1) + AppUi.resourceStrings[81] + timerValues[timer]);
                                            break;
                                        }
                                        showOptionsMenu(4);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            case CMD_BACK:
                                switch (subState) {
                                    // Back from the main menu goes to the page when a document is
                                    // open, applying option changes first.
                                    case MENU_MAIN:
                                        if (ensureDocument()) {
                                            state = STATE_REDRAW;
                                            subState = 0;
                                            signal.pulse();
                                        }
                                        break;
                                    case MENU_FILES:
                                        showMainMenu(0);
                                        break;
                                    case MENU_OPTIONS:
                                        showMainMenu(1);
                                        break;
                                    case MENU_BOOKMARKS:
                                        if (backKey) {
                                            leaveBookmarkMenu();
                                            break;
                                        }

                                        // With a back code other than -12, a bookmark row jumps to
                                        // that bookmark and row 7 to the last position; any other
                                        // row leaves the menu.
                                        if (selection >= 2 && selection <= 6) {
                                            if (ensureDocument()) {
                                                recallBookmark(selection - 2);
                                            }
                                            break;
                                        }

                                        if (selection == 7) {
                                            if (ensureDocument()) {
                                                restorePosition();
                                            }
                                            break;
                                        }

                                        leaveBookmarkMenu();
                                        break;
                                    case MENU_FONTS:
                                        showOptionsMenu(0);
                                        break;
                                    case MENU_TEXT_FORMAT:
                                        showOptionsMenu(1);
                                        break;
                                    case MENU_LAYOUT:
                                        showOptionsMenu(2);
                                        break;
                                    case MENU_CODE_PAGE:
                                        showOptionsMenu(3);
                                        break;
                                    case MENU_SPEEDS:
                                        showOptionsMenu(4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case CMD_DELETE: {
                                // Delete works only on file rows, index 4 and up, outside
                                // archives; it opens a confirmation form whose result moves the
                                // worker to STATE_DELETE.
                                int fileIndex = scrollOffset + selectedRow - 4;
                                if (subState == MENU_FILES && fileIndex >= 0) {
                                    if (DirectoryLister.isArchive(AppUi.currentDir)) {
                                        break;
                                    }

                                    AppUi.showInputForm(AppUi.resourceStrings[112], TextField.URL, AppUi.resourceStrings[113] + AppUi.fileNames[fileIndex] + AppUi.resourceStrings[114], (byte) 7);
                                }
                                pendingCommand = CMD_NONE;
                                break;
                            }
                            default:
                                break;
                        }
                        // The command is cleared after every menu pass, so keys the current menu
                        // ignores are dropped.
                        pendingCommand = CMD_NONE;
                        // Moves the selected file name one marquee step after the command is handled.
                        if (subState == MENU_FILES) {
                            AppUi.drawSelectedRow(false);
                        }

                        // Thread.yield gives other threads a turn after each menu pass.
                        Thread.yield();
                        break;
                    }
                    // Start-up: loads the UI font by screen class, sets list geometry, initialises
                    // fonts, loads options and creates the pager, then falls through into
                    // STATE_OPEN to open currentPath in the same pass.
                    case STATE_INIT:
                        if (wideScreen) {
                            font = new BitmapFont("resource:res/" + AppUi.resourceStrings[86] + ".fnt", (byte) 0, false, (byte) 0, false);
                            // On wide screens the right panel is 39 pixels and the list box ends
                            // 45 pixels before the right edge; on narrow ones 32 and 38.
                            listWidth = screenWidth - 38 - 7;
                            panelWidth = 39;
                        } else {
                            font = new BitmapFont("resource:res/" + AppUi.resourceStrings[84] + ".fnt", (byte) 0, false, (byte) 0, false);
                            listWidth = screenWidth - 38;
                            panelWidth = 32;
                        }

                        // Example: a screen 80 pixels high with an 8-pixel font gives (80 - 11 -
                        // 8) / 9 = 6 rows.
                        visibleRows = (screenHeight - 11 - font.lineHeight) / (font.lineHeight + 1);
                        AppUi.collectGarbageIfLow();
                        AppUi.initFonts(font);
                        // A true help flag replaces the path read from options.dat with the help
                        // resource.
                        if (loadOptions()) {
                            currentPath = AppUi.RES_HELP;
                        }

                        AppUi.collectGarbageIfLow();
                        pager = new TextPager(screenWidth, screenHeight);
                        state = STATE_OPEN;
                        subState = 0;
                        signal.pulse();
                        setCommandListener(this);
                        // the first document is opened right away
                    case STATE_OPEN:
                        // Step 0 chooses the path, saves options, opens the document and its state
                        // file, restores position and bookmarks and configures the pager. Step 1
                        // waits for the pager and then requests the first redraw.
                        switch (subState) {
                            case 0:
                                if (startTime == 0L) {
                                    AppUi.showMessage(AppUi.resourceStrings[51]);
                                }

                                AppUi.collectGarbageIfLow();
                                searchQuery = "";
                                if (startTime != 0L) {
                                    // On the first open only, a path containing STORAGE\ is
                                    // shortened to the part after it when that shorter path
                                    // exists; 8 is the length of "STORAGE\".
                                    int storageIndex = currentPath.indexOf("STORAGE\\");
                                    if (storageIndex >= 0) {
                                        String shortPath = currentPath.substring(storageIndex + 8);
                                        if (FileBuffer.exists(shortPath)) {
                                            currentPath = shortPath;
                                        }
                                    }
                                }

                                // A plain file path that no longer exists is replaced by the
                                // no-file resource before opening.
                                if (!DataSources.isResourcePath(currentPath)
                                      && !DirectoryLister.isArchivePath(currentPath)
                                      && !FileBuffer.exists(currentPath)) {
                                    currentPath = AppUi.RES_NO_FILE;
                                }

                                // addToRecent is set by the open and download dialogs.
                                if (AppUi.addToRecent) {
                                    AppUi.addRecentFile(currentPath);
                                }

                                // The options file is written with the help flag set before the
                                // document is opened. The flag is cleared below once the first
                                // layout finishes. If startup stops in between, loadOptions
                                // returns true next time and the help file is opened instead of
                                // the same document.
                                saveOptions(true);
                                document = null;
                                stateStore = null;
                                AppUi.collectGarbageIfLow();

                                try {
                                    // A failed open falls back to the no-file resource; a failure
                                    // there reaches the fatal handler in run.
                                    document = ByteSource.open(currentPath);
                                } catch (Exception e) {
                                    currentPath = AppUi.RES_NO_FILE;
                                    document = ByteSource.open(currentPath);
                                }

                                stateStore = FileBuffer.openFile(ByteSource.statePath(currentPath));
                                // currentDir follows the document: its parent folder for plain
                                // files, the archive root for archive entries, unchanged for
                                // resources.
                                if (!DataSources.isResourcePath(currentPath)
                                      && !DirectoryLister.isArchivePath(currentPath)) {
                                    AppUi.currentDir = FileBuffer.parentDirectory(currentPath);
                                } else if (DirectoryLister.isArchivePath(currentPath)) {
                                    AppUi.currentDir = DirectoryLister.archiveRoot(currentPath);
                                }

                                // loadState also writes the values it ended with back to the state
                                // file.
                                loadState();
                                AppUi.collectGarbageIfLow();
                                // The pager is configured from the saved font, charset and code
                                // page before layout starts.
                                pager.configure(AppUi.createFont(AppUi.findFontIndex(fontId), upperCase, codePage));
                                if (document.needsIndex()) {
                                    // The pager worker builds the missing index first.
                                    pager.flush();
                                }

                                subState = 1;
                                break;
                            case 1:
                                break;
                            default:
                                continue;
                        }

                        // Once the pager is idle the first layout or index build has finished, so
                        // options are rewritten, the document counts as opened and a redraw shows
                        // the page.
                        if (pager.isIdle()) {
                            // Clears the help flag set before the open.
                            saveOptions(false);
                            documentOpened = true;
                            state = STATE_REDRAW;
                            subState = 0;
                            signal.pulse();
                            // On the first open the loop below busy-waits without sleeping until
                            // the title has been up for two seconds; startTime is then cleared so
                            // later opens skip this.
                            if (startTime != 0) {
                                // keep the title screen visible for at least two seconds
                                while (System.currentTimeMillis() - startTime < 2000L) {
                                    ;
                                }

                                startTime = 0L;
                            }
                            break;
                        }

                        // While the pager works, the opening message and document progress are
                        // shown. Select or back abandons the open and reopens with an empty path,
                        // which step 0 checks like any other path.
                        AppUi.showMessage(AppUi.resourceStrings[116]);
                        int openProgress = document.getProgress();
                        if (openProgress >= 0) {
                            AppUi.showProgress(openProgress, -1, 0);
                        }

                        if (pendingCommand == CMD_SELECT || pendingCommand == CMD_BACK) {
                            AppUi.showMessage(AppUi.resourceStrings[115]);
                            pager.cancelAndWait();
                            openPath("");
                            pendingCommand = CMD_NONE;
                        }
                        break;
                    // Download in two steps. Step 0 closes the document and state file, deletes
                    // the target, checks free space and starts pager.loadText into the target
                    // file. Step 1 polls the pager, shows progress and, once it is idle, acts on
                    // Loader.result.
                    case STATE_DOWNLOAD:
                        lastActivity = System.currentTimeMillis();
                        switch (subState) {
                            case 0:
                                // Downloads are saved under downloadFile from the source in downloadUrl.
                                AppUi.showMessage(AppUi.resourceStrings[102]);
                                pager.cancelAndWait();
                                if (document != null) {
                                    document.close();
                                    document = null;
                                }

                                if (stateStore != null) {
                                    stateStore.close();
                                    stateStore = null;
                                }

                                // The target and, when chosen, search.txt are deleted before the
                                // free-space check.
                                FileBuffer.deleteFile(downloadFile, true);
                                if (clearSearch) {
                                    FileBuffer.deleteFile("search.txt", true);
                                }

                                // Under 5000 bytes free the download is not started and the
                                // no-space resource opens instead; showFileList also reads
                                // freeSpace as bytes.
                                if (FileBuffer.freeSpace() < 5000) {
                                    ensureDocument();
                                    openPath(AppUi.RES_NO_SPACE);
                                    break;
                                }

                                try {
                                    pager.loadText(downloadUrl, FileBuffer.openFile(downloadFile), rawDownload);
                                    subState = 1;
                                    lastProgress = 255;
                                } catch (Exception e) {
                                    ensureDocument();
                                    openPath("resource:res/cantsave.txt");
                                }
                                break;
                            case 1:
                                if (pager.isIdle()) {
                                    // Loader.result 0 opens the file, or lists it as a folder when
                                    // it is an archive; 1 opens the no-space resource and 2 an
                                    // error resource. Other values do nothing here.
                                    switch (Loader.result) {
                                        case 0:
                                            if (DirectoryLister.isArchive(downloadFile)) {
                                                selectedFolderName = "";
                                                AppUi.currentDir = downloadFile;
                                                state = STATE_MENU;
                                                showFileList();
                                                break;
                                            }

                                            ensureDocument();
                                            openPath(downloadFile);
                                            break;
                                        case 1:
                                            ensureDocument();
                                            openPath(AppUi.RES_NO_SPACE);
                                            break;
                                        case 2:
                                            ensureDocument();
                                            openPath("resource:res/bderror.txt");
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }

                                // The message follows progress: one text at 0, another once
                                // TextPager.loadStarted is set, a third otherwise. It is redrawn
                                // only when the percentage changes.
                                if (lastProgress != TextPager.progressPercent) {
                                    int messageIndex;
                                    if (TextPager.progressPercent == 0) {
                                        messageIndex = 102;
                                    } else if (TextPager.loadStarted) {
                                        messageIndex = 103;
                                    } else {
                                        messageIndex = 58;
                                    }

                                    AppUi.showMessage(AppUi.resourceStrings[messageIndex]);
                                    AppUi.showProgress(TextPager.progressPercent, TextPager.loadedBytes, TextPager.loadedChunks);
                                    lastProgress = TextPager.progressPercent;
                                }

                                // Select or back cancels the load; the next pass finds the pager
                                // idle and handles Loader.result as usual.
                                if (pendingCommand == CMD_SELECT || pendingCommand == CMD_BACK) {
                                    AppUi.showMessage(AppUi.resourceStrings[115]);
                                    pager.cancelAndWait();
                                    pendingCommand = CMD_NONE;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_INFO:
                        // Any command leaves the info screen with a redraw; until then it is
                        // redrawn on each pass.
                        if (pendingCommand != CMD_NONE) {
                            pendingCommand = CMD_NONE;
                            state = STATE_REDRAW;
                            subState = 0;
                            signal.pulse();
                        } else {
                            AppUi.drawInfoScreen();
                            AppUi.checkTimers();
                        }
                        break;
                    // Search in two steps: step 0 shows the searching message, step 1 polls every
                    // 500 ms until the pager is idle. A negative searchPosition means no hit, so
                    // the message stays a second and the page is redrawn; otherwise the hit
                    // becomes both bytePos and searchIndex.
                    case STATE_SEARCH:
                        lastActivity = System.currentTimeMillis();
                        switch (subState) {
                            case 0:
                                AppUi.showMessage(AppUi.resourceStrings[59]);
                                subState = 1;
                                lastProgress = 255;
                                break;
                            case 1:
                                if (pager.isIdle()) {
                                    if (pager.searchPosition < 0) {
                                        searchIndex = 0;
                                        AppUi.showMessage(AppUi.resourceStrings[60]);
                                        AppUi.sleepMillis(1000);
                                        state = STATE_REDRAW;
                                        subState = 0;
                                        signal.pulse();
                                        break;
                                    }

                                    searchIndex = pager.searchPosition;
                                    bytePos = pager.searchPosition;
                                    state = STATE_REDRAW;
                                    subState = 0;
                                    signal.pulse();
                                    break;
                                }

                                if (lastProgress != TextPager.progressPercent) {
                                    AppUi.showProgress(TextPager.progressPercent, -1, 0);
                                    lastProgress = TextPager.progressPercent;
                                }

                                AppUi.sleepMillis(500);
                                // Select or back cancels the search and redraws the current page.
                                if (pendingCommand == CMD_SELECT || pendingCommand == CMD_BACK) {
                                    pager.cancelAndWait();
                                    state = STATE_REDRAW;
                                    subState = 0;
                                    signal.pulse();
                                    pendingCommand = CMD_NONE;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_DELETE: {
                        // File index recomputed from the cursor in the file list, past the four
                        // fixed rows.
                        int fileIndex = scrollOffset + selectedRow - 4;
                        // serviceRepaints flushes pending repaints of the list before the message
                        // is drawn.
                        serviceRepaints();
                        AppUi.sleepMillis(100);
                        AppUi.showMessage(AppUi.resourceStrings[52]);
                        System.out.println("CurrentFileName" + currentPath);
                        System.out.println("Common.FileList[index]" + AppUi.fileNames[fileIndex]);
                        // When the name ends currentPath, or appears inside an archive path, the
                        // open document may be the file being deleted, so it and its state file
                        // are closed first.
                        if (currentPath.toUpperCase().endsWith(AppUi.fileNames[fileIndex])
                              || DirectoryLister.isArchivePath(currentPath)
                              && currentPath.toUpperCase().indexOf(AppUi.fileNames[fileIndex]) > 0) {
                            System.out.println("Possibly deleting curent file, closing...");
                            pager.cancelAndWait();
                            if (document != null) {
                                document.close();
                                stateStore.close();
                                document = null;
                                stateStore = null;
                            }

                            AppUi.collectGarbageIfLow();
                        }

                        // After deleting, the file list is reloaded and shown again in the menu
                        // state.
                        FileBuffer.deleteFile(selectedEntryPath(), true);
                        AppUi.reloadFileList();
                        state = STATE_MENU;
                        showFileList();
                        break;
                    }
                    // The go-to form has set bytePos; option changes are applied and the redraw
                    // lays out from there.
                    case STATE_GOTO:
                        if (ensureDocument()) {
                            state = STATE_REDRAW;
                            subState = 0;
                            signal.pulse();
                        }
                        break;
                    case STATE_FIND:
                        // The search form has set searchQuery and searchIndex; the search starts
                        // after option changes are applied.
                        if (ensureDocument()) {
                            state = STATE_SEARCH;
                            subState = 0;
                            signal.pulse();
                            pager.search(searchQuery, searchIndex);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // The exception text and message go into the fatal alert.
                showFatalError(e.toString() + "\n" + e.getMessage());
            }
        }

    }

    /**
     * Moves the cursor to row. drawCursorLine runs once for the old row and once after selectedRow
     * changes; then a band three rows tall, starting one row above the new row, is repainted,
     * which covers the old row whether it was above or below.
     */
    private void repaintRow(int row) {
        AppUi.drawCursorLine();
        selectedRow = row;
        AppUi.drawCursorLine();
        repaint(4, 7 + font.lineHeight + (font.lineHeight + 1) * (selectedRow - 1), listWidth - 7, (font.lineHeight + 1) * 3);
    }

    /**
     * Stops pager work, installs the items and menu id, and scrolls so the preselected index fits.
     * Example: visibleRows 6 and selection 9 give scrollOffset 4 and selectedRow 5, the item in
     * the last visible row.
     */
    private void setMenu(int menu, String[] items, int selection) {
        pager.cancelAndWait();
        subState = menu;
        listItems = items;
        selectedRow = selection;
        scrollOffset = 0;

        while (selectedRow >= visibleRows) {
            --selectedRow;
            ++scrollOffset;
        }

    }

    /**
     * Opens the main menu with row i preselected; submenus pass their own row so going back lands
     * where they were opened.
     */
    private void showMainMenu(int i) {
        pager.cancelAndWait();
        state = STATE_MENU;
        signal.pulse();
        AppUi.showLoading();
        String[] items = new String[]{
        		AppUi.resourceStrings[0],
        		AppUi.resourceStrings[1],
        		AppUi.resourceStrings[2],
        		AppUi.resourceStrings[3],
        		AppUi.resourceStrings[4],
        		AppUi.resourceStrings[5]};
        setMenu(MENU_MAIN, items, i);
        drawFrame();
        drawFooter(AppUi.resourceStrings[6], AppUi.resourceStrings[7], AppUi.resourceStrings[8]);
        drawList();
    }

    /**
     * Rebuilds the file list for AppUi.currentDir: four fixed rows, then the names, shortened to
     * fit. It preselects the folder just left or the open document, then draws the key labels and
     * a panel showing free space.
     */
    private void showFileList() {
        AppUi.showLoading();
        marqueeOffset = 0;
        AppUi.reloadFileList();
        String[] items = new String[AppUi.fileCount + 4];
        boolean archiveMode = DirectoryLister.isArchive(AppUi.currentDir);
        int index = 0;
        boolean archiveMatch = archiveMode
              && currentPath.startsWith("zipfile:" + AppUi.currentDir);
        int dirLength = AppUi.currentDir.length();
        int pathLength = currentPath.length();
        boolean startsWithCurrent = currentPath.startsWith(AppUi.currentDir);

        // preselect the entry of the folder just left or of the open document
        int i;
        // Scans from the end and stops at the first match: a name equal to selectedFolderName,
        // currentPath being exactly currentDir plus the name, currentPath ending with the name
        // inside this archive, or at the root a name equal to currentPath.
        for (i = AppUi.fileCount - 1; i >= 0; --i) {
            if (AppUi.fileNames[i].equals(selectedFolderName)) {
                index = i;
                break;
            }

            if (startsWithCurrent && dirLength
                  + AppUi.fileNames[i].length() == pathLength && currentPath.endsWith(AppUi.fileNames[i])) {
                index = i;
                break;
            }

            if (archiveMatch && currentPath.endsWith(AppUi.fileNames[i])) {
                index = i;
                break;
            }

            if (dirLength == 1 && AppUi.fileNames[i].equals(currentPath)) {
                index = i;
                break;
            }
        }

        items[0] = AppUi.resourceStrings[31];
        items[1] = AppUi.resourceStrings[32]; 
        items[2] = AppUi.resourceStrings[104];
        items[3] = "-----------";
        i = listWidth - 10;
        // Names wider than the list are cut until they fit with the ellipsis, whose width is
        // reserved in maxWidth; the loop stops at the first prefix length that fits.
        int maxWidth = i - font.charWidth(ELLIPSIS_GLYPH[0]);

        for (int c = 0; c < AppUi.fileCount; ++c) {
            String displayName = AppUi.fileNames[c];
            int nameLength = displayName.length();
            if (font.stringWidth(displayName) > i) {
                for (; font.stringWidth(displayName
                      .substring(0, nameLength)) > maxWidth; --nameLength) {
                    ;
                }

                displayName = displayName.substring(0, nameLength)
                    + ELLIPSIS;
                ++nameLength;
            }

            items[c + 4] = displayName;
        }

        // With no files the cursor starts on row 0; otherwise it starts on the preselected entry.
        if (AppUi.fileCount == 0) {
            setMenu(MENU_FILES, items, 0);
        } else {
            setMenu(MENU_FILES, items, index + 4);
        }

        drawFooter(AppUi.resourceStrings[33], AppUi.resourceStrings[7],
              AppUi.resourceStrings[8]);
        int pos;
        // Outside archives an extra label box is drawn above the key labels, never above y 23.
        if (!archiveMode) {
            pos = screenHeight - 21 - font.lineHeight * 3 - 5;
            if (pos < 23) {
                pos = 23;
            }

            AppUi.drawLabelBox(bufferGraphics, pos);
            String freeText = AppUi.resourceStrings[34];
            font.drawString(bufferGraphics, screenWidth - 2 - panelWidth / 2
                  - font.stringWidth(freeText) / 2, pos + 2, freeText);
        }

        // The panel at the top right gets a black offset shadow, a white box and a black outline,
        // then a caption and the free space.
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.fillRect(screenWidth - 1 - panelWidth, 5, panelWidth - 1,
              4 + font.lineHeight * 2);
        bufferGraphics.setGrayScale(255);
        bufferGraphics.fillRect(screenWidth - 2 - panelWidth, 4, panelWidth - 2,
              3 + font.lineHeight * 2);
        bufferGraphics.setGrayScale(0);
        bufferGraphics.drawRect(screenWidth - 2 - panelWidth, 4, panelWidth - 2,
              3 + font.lineHeight * 2);
        pos = screenWidth - 2 - panelWidth / 2
              - font.stringWidth(AppUi.resourceStrings[35])
              / 2;
        font.drawString(bufferGraphics, pos, 6,
              AppUi.resourceStrings[35]);
        // Free space is shown in Kb, or in Mb above 9999 Kb. Example: 20480 Kb shows as 20Mb, 9000
        // Kb as 9000Kb.
        int freeKb = FileBuffer.freeSpace() / 1024;
        String freeLabel;
        if (freeKb > 9999) {
            freeLabel = String.valueOf(freeKb / 1024) + "Mb";
        } else {
            freeLabel = String.valueOf(freeKb) + "Kb";
        }

        pos = screenWidth - 2 - panelWidth / 2
              - font.stringWidth(freeLabel) / 2;
        font.drawString(bufferGraphics, pos, 6 + font.lineHeight + 1, freeLabel);
        drawList();
    }

    /**
     * Nine rows whose order must match the MENU_OPTIONS handler: font, text format, layout, code
     * page, speeds, backlight, auto-off, reminder, back. index picks the preselected row.
     */
    private void showOptionsMenu(int index) {
        AppUi.showLoading();
        String[] items = new String[9];
        items[0] = AppUi.resourceStrings[12];
        items[1] = AppUi.resourceStrings[13];
        items[2] = AppUi.resourceStrings[15];
        items[3] = AppUi.resourceStrings[14];
        items[4] = AppUi.resourceStrings[83];
        items[5] = AppUi.decorateLabel(AppUi.resourceStrings[16], backlightOn);
        if (autoOffMinutes != 0) {
            items[6] = AppUi.resourceStrings[17] + autoOffMinutes;
        } else {
            items[6] = AppUi.resourceStrings[17] + AppUi.resourceStrings[89];
        }

        if (reminderMinutes != 0) {
            items[7] = AppUi.resourceStrings[18] + reminderMinutes;
        } else {
            items[7] = AppUi.resourceStrings[18] + AppUi.resourceStrings[89];
        }

        items[8] = AppUi.resourceStrings[4];
        setMenu(MENU_OPTIONS, items, index);
        drawFooter(AppUi.resourceStrings[26], AppUi.resourceStrings[7],
              AppUi.resourceStrings[8]);
        drawList();
    }

    /**
     * Rows 0 to 2 show each timer's value per line; row 3 returns to options.
     */
    private void showSpeedMenu(int selIndex) {
        AppUi.showLoading();
        String[] speedItems = new String[4];

        for (int i = 0; i < 3; ++i) {
            speedItems[i] = AppUi.resourceStrings[80] + (i + 1)
                  + AppUi.resourceStrings[81] + timerValues[i];
        }

        speedItems[3] = AppUi.resourceStrings[4];
        setMenu(MENU_SPEEDS, speedItems, selIndex);
        drawFooter(AppUi.resourceStrings[82], AppUi.resourceStrings[7],
              AppUi.resourceStrings[8]);
        drawList();
    }

    /**
     * resetState is true when coming from reading: the pager is stopped, the worker moved to the
     * menu state and the frame drawn. From the main menu the frame already drawn is reused.
     */
    private void showBookmarkMenu(boolean resetState) {
        if (resetState) {
            pager.cancelAndWait();
            state = STATE_MENU;
            signal.pulse();
            drawFrame();
        }

        AppUi.showLoading();
        // fromMainMenu is set when the bookmarks were opened from the main menu, so Back returns
        // there instead of to the page.
        fromMainMenu = !resetState;
        // Rows: 0 go to page, 1 search, 2 to 6 the five bookmark slots, 7 last position, 8 back.
        // The select and back handlers index by these rows.
        String[] items = new String[9];
        items[0] = AppUi.resourceStrings[19];
        items[1] = AppUi.resourceStrings[20];

        for (int i = 0; i < 5; ++i) {
            int page = i + 1;
            if (bookmarks[i] != 0) {
                items[i + 2] = AppUi.resourceStrings[21] + page + "*";
            } else {
                items[i + 2] = AppUi.resourceStrings[21] + page;
            }
        }

        items[7] = AppUi.resourceStrings[22];
        items[8] = AppUi.resourceStrings[4];
        setMenu(MENU_BOOKMARKS, items, 0);
        drawFooter(AppUi.resourceStrings[23], AppUi.resourceStrings[24],
              AppUi.resourceStrings[25]);
        drawList();
    }

    private void showTextFormatMenu() {
        AppUi.showLoading();
        String[] textFormatItems = new String[8];
        textFormatItems[0] = AppUi.decorateLabel(AppUi.resourceStrings[36], joinLines);
        textFormatItems[1] = AppUi.decorateLabel(AppUi.resourceStrings[37], trimSpaces);
        textFormatItems[2] = AppUi.decorateLabel(AppUi.resourceStrings[38], joinHyphens);
        textFormatItems[3] = AppUi.decorateLabel(AppUi.resourceStrings[39], hyphenate);
        textFormatItems[4] = AppUi.decorateLabel(AppUi.resourceStrings[40], justify);
        textFormatItems[5] = AppUi.resourceStrings[41] + lineSpacing;
        textFormatItems[6] = AppUi.decorateLabel(AppUi.resourceStrings[42], breakSentences);
        textFormatItems[7] = AppUi.resourceStrings[4];
        setMenu(MENU_TEXT_FORMAT, textFormatItems, 0);
        drawFooter(AppUi.resourceStrings[43], AppUi.resourceStrings[7], AppUi.resourceStrings[8]);
        drawList();
    }

    private void showLayoutMenu() {
        AppUi.showLoading();
        String[] layoutItems = new String[6];
        layoutItems[0] = AppUi.decorateLabel(AppUi.resourceStrings[44], showScrollBar);
        layoutItems[1] = AppUi.barPositionLabel();
        layoutItems[2] = AppUi.decorateLabel(AppUi.resourceStrings[46] + new String(ELLIPSIS_GLYPH), leftMargin);
        layoutItems[3] = AppUi.decorateLabel(AppUi.resourceStrings[46] + new String(rightMarker), topMargin);
        layoutItems[4] = AppUi.decorateLabel(AppUi.resourceStrings[47], invertText);
        layoutItems[5] = AppUi.resourceStrings[4];
        setMenu(MENU_LAYOUT, layoutItems, 0);
        drawFooter(AppUi.resourceStrings[48], AppUi.resourceStrings[7], AppUi.resourceStrings[8]);
        drawList();
    }

    /**
     * Rows 0 and 1 are the upper-case and transliteration toggles and row 2 a separator; then come
     * the fonts with the current one preselected, and a back row.
     */
    private void showFontMenu() {
        AppUi.showLoading();
        String[] fontItems = new String[AppUi.fontCount + 1 + 3];
        fontItems[0] = AppUi.decorateLabel(AppUi.resourceStrings[99], upperCase != 0);
        fontItems[1] = AppUi.decorateLabel(AppUi.resourceStrings[108], !transliterate);
        fontItems[2] = "-----------";

        int selectedIndex = 0;
        for (int i = 0; i < AppUi.fontCount; ++i) {
            // Each font name is shown without its folder and without everything from its first
            // dot; for example fonts\small.fnt shows as small.
            int dotPos = AppUi.fontNames[i].indexOf(".", 0);
            if (dotPos < 0) {
                dotPos = AppUi.fontNames[i].length();
            }

            int slashPos = AppUi.fontNames[i].lastIndexOf('\\');
            if (slashPos < 0) {
                slashPos = 0;
            } else {
                ++slashPos;
            }

            fontItems[i + 3] = AppUi.fontNames[i].substring(slashPos, dotPos);
            if (AppUi.fontIds[i] == fontId) {
                selectedIndex = i + 3;
            }
        }

        fontItems[AppUi.fontCount + 3] = AppUi.resourceStrings[4];
        // The last row returns to options; the selection handler compares against fontBackRow.
        fontBackRow = AppUi.fontCount + 3;
        setMenu(MENU_FONTS, fontItems, selectedIndex);
        drawFooter(AppUi.resourceStrings[49], AppUi.resourceStrings[7], AppUi.resourceStrings[8]);
        drawList();
    }

    private void showCodePageMenu() {
        AppUi.showLoading();
        String[] codePageItems = new String[5];
        codePageItems[0] = AppUi.resourceStrings[94];
        codePageItems[1] = AppUi.resourceStrings[95];
        codePageItems[2] = AppUi.resourceStrings[96];
        codePageItems[3] = AppUi.resourceStrings[97];
        codePageItems[4] = AppUi.resourceStrings[4];
        // The four rows stand for codePage 0 to 3, so the current code page is preselected.
        setMenu(MENU_CODE_PAGE, codePageItems, codePage);
        drawFooter(AppUi.resourceStrings[27], AppUi.resourceStrings[7], AppUi.resourceStrings[8]);
        drawList();
    }

    /**
     * Replaces one row's text and redraws the list; drawCursorLine runs first, and drawList runs
     * it again after redrawing.
     */
    private void updateItem(int index, String replacement) {
        AppUi.drawCursorLine();
        listItems[index] = replacement;
        drawList();
    }

    /**
     * Applies pending option changes before returning to a document. A style mismatch builds a new
     * font and sets dirty; with dirty set the pager is reconfigured, errors ignored, and the state
     * file saved. Options are always saved. Returns false after starting an open of an empty path
     * when no document is open.
     */
    private boolean ensureDocument() {
        AppUi.showLoading();
        BaseFont newFont = null;
        pageImage = null;
        pageCanvas = null;
        pageGraphics = null;
        // A change in font, code page, charset, inversion or upper mapping requires a new pager
        // style and a full re-layout.
        if (fontId != pager.style.fontId
              || pager.style.codePage != codePage
              || pager.style.charset != upperCase
              || pager.style.inverted != invertText
              || pager.style.transliterate != transliterate) {
            AppUi.showMessage(AppUi.resourceStrings[50]);
            pager.clearStyle();
            newFont = AppUi.createFont(AppUi.findFontIndex(fontId), upperCase, codePage);
            dirty = true;
        }

        if (dirty) {
            try {
                pager.configure(newFont);
            } catch (Exception e) {
            }

            saveState();
        }

        saveOptions(false);
        if (document == null) {
            openPath("");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Full path of the file row under the cursor, rows from 4; at the root '.' the name alone is
     * the path.
     */
    private String selectedEntryPath() {
        return !AppUi.isCurrentDirDot() ? AppUi.currentDir + AppUi.fileNames[scrollOffset + selectedRow - 4]
              : AppUi.fileNames[scrollOffset + selectedRow - 4];
    }

    /**
     * Called while a turn waits for the pager. A scroll key pressed meanwhile cancels the layout
     * and restarts the turn in the key's direction with a larger repeat count. Select or back
     * abandons the turn and redraws from the document start, saving pageOffset as lastPosition so
     * the bookmark menu can return there.
     */
    private void handleCancel() {
        if (inputPending) {
            pager.cancel();
            subState = 0;
            inputPending = false;
            if (pendingCommand == CMD_DOWN) {
                state = STATE_NEXT_PAGE;
            }

            if (pendingCommand == CMD_UP) {
                state = STATE_PREV_PAGE;
            }

            ++keyRepeatCount;
        }

        if (pendingCommand == CMD_SELECT || pendingCommand == CMD_BACK) {
            AppUi.showMessage(AppUi.resourceStrings[115]);
            pendingCommand = CMD_NONE;
            pager.cancel();
            subState = 0;
            state = STATE_REDRAW;
            keyRepeatCount = 0;
            lastKeyTime = System.currentTimeMillis();
            lastPosition = pageOffset;
            bytePos = 0;
            pageOffset = 0;
        }

    }

    /**
     * Resets position and bookmarks so a missing or unreadable state file gives a fresh start,
     * then reads what it can; values read before a failure are kept. The result is written back
     * through saveState.
     */
    private void loadState() {
        bookmarks[0] = 0;
        bookmarks[1] = 0;
        bookmarks[2] = 0;
        bookmarks[3] = 0;
        bookmarks[4] = 0;
        bytePos = 0;
        lastPosition = 0;
        // Built-in documents always open with codePage 0.
        if (DataSources.isResourcePath(currentPath)) {
            codePage = 0;
        }

        if (stateStore == null) {
            return;
        }

        synchronized (stateStore) {
            try {
                // State file layout: magic byte 50, bytePos, lastPosition, codePage byte, then
                // five bookmark ints. That is 30 bytes in all, and it must match saveState.
                stateStore.seek(0);
                if (stateStore.readByte() != STATE_MAGIC) {
                    throw new Exception();
                }

                bytePos = stateStore.readInt();
                if (bytePos < 0) {
                    bytePos = 0;
                }

                lastPosition = stateStore.readInt();
                codePage = stateStore.readByte();
                if (codePage < 0 || codePage > 3) {
                    codePage = 0;
                }

                bookmarks[0] = stateStore.readInt();
                bookmarks[1] = stateStore.readInt();
                bookmarks[2] = stateStore.readInt();
                bookmarks[3] = stateStore.readInt();
                bookmarks[4] = stateStore.readInt();
            } catch (Exception e) {
            }
        }

        saveState();
    }

    /**
     * Rewrites the whole 30-byte record from offset 0; write errors are ignored.
     */
    private void saveState() {
        if (stateStore == null) {
            return;
        }

        synchronized (stateStore) {
            try {
                stateStore.seek(0);
                stateStore.writeByte(STATE_MAGIC);
                stateStore.writeInt(bytePos);
                stateStore.writeInt(lastPosition);
                stateStore.writeByte(codePage);
                stateStore.writeInt(bookmarks[0]);
                stateStore.writeInt(bookmarks[1]);
                stateStore.writeInt(bookmarks[2]);
                stateStore.writeInt(bookmarks[3]);
                stateStore.writeInt(bookmarks[4]);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Sets every option to its default, then overwrites them from options.dat. A missing file or
     * wrong magic keeps the defaults, and values out of range fall back one by one. Returns the
     * help flag that saveOptions writes before a document is opened.
     */
    private boolean loadOptions() {
        autoOffMinutes = 10;
        reminderMinutes = 30;
        justify = true;
        fontId = 3;
        lineSpacing = 1;
        codePage = 0;
        upperCase = 0;
        backlightOn = true;
        joinLines = true;
        trimSpaces = true;
        joinHyphens = true;
        hyphenate = true;
        showScrollBar = true;
        barPosition = 2;
        invertText = false;
        transliterate = false;
        leftMargin = true;
        topMargin = false;
        breakSentences = true;
        timerValues[0] = 1200;
        timerValues[1] = 900;
        timerValues[2] = 600;
        // Without a usable saved path the help resource opens.
        currentPath = AppUi.RES_HELP;
        boolean showHelp = false;
        ByteSource file = null;

        try {
            file = FileBuffer.openFile("options.dat");
            if (file.readByte() != OPTIONS_MAGIC) {
                throw new Exception();
            }

            // Each byte is checked against the range its menu allows, and out-of-range values take
            // a fallback; for lineSpacing that fallback is 0, not the default 1.
            autoOffMinutes = file.readByte();
            if (autoOffMinutes < 0 || autoOffMinutes > 20) {
                autoOffMinutes = 10;
            }

            reminderMinutes = file.readByte();
            if (reminderMinutes < 0 || reminderMinutes > 60) {
                reminderMinutes = 30;
            }

            lineSpacing = file.readByte();
            if (lineSpacing < -2 || lineSpacing > 3) {
                lineSpacing = 0;
            }

            codePage = file.readByte();
            if (codePage < 0 || codePage > 3) {
                codePage = 0;
            }

            upperCase = file.readByte();
            if (upperCase < 0 || upperCase > 1) {
                upperCase = 0;
            }

            // fontId is kept only when AppUi.findFontIndex finds it.
            fontId = file.readInt();
            if (AppUi.findFontIndex(fontId) == -1) {
                fontId = 3;
            }

            backlightOn = file.readBoolean();
            joinLines = file.readBoolean();
            trimSpaces = file.readBoolean();
            joinHyphens = file.readBoolean();
            hyphenate = file.readBoolean();
            showScrollBar = file.readBoolean();
            barPosition = file.readByte();
            // Only lengths from 1 to 254 replace the default path.
            int pathLength = file.readInt();
            if (pathLength > 0 && pathLength < 255) {
                byte[] pathBytes = new byte[pathLength];
                file.readBytes(pathBytes, 0, pathLength);
                currentPath = new String(pathBytes, 0, pathLength);
            }

            invertText = file.readBoolean();
            transliterate = file.readBoolean();
            leftMargin = file.readBoolean();
            topMargin = file.readBoolean();
            justify = file.readBoolean();
            breakSentences = file.readBoolean();

            // Timer values below 100 ms per line are raised to 100.
            for (int i = 0; i < 3; ++i) {
                timerValues[i] = file.readInt();
                if (timerValues[i] < 100) {
                    timerValues[i] = 100;
                }
            }

            showHelp = file.readBoolean();
        } catch (Exception e) {
        }
        // The file is closed whether reading succeeded or not.
        if (file != null) {
            file.close();
        }

        // Positions are cleared here; loadState sets them for each document.
        bytePos = 0;
        lastPosition = 0;
        AppUi.setLight(backlightOn);
        return showHelp;
    }

    /**
     * Stops the pager and closes the open document and its state file, then stores the path and
     * hands the open to STATE_OPEN under lock. With no document open only the path and state are
     * set.
     */
    private void openPath(String path) {
        AppUi.showLoading();
        if (document != null) {
            pager.cancelAndWait();
            document.close();
            stateStore.close();
            document = null;
            stateStore = null;
        }

        currentPath = path;
        synchronized (lock) {
            state = STATE_OPEN;
            subState = 0;
            signal.pulse();
        }
    }

    /**
     * Stores the current page start in the slot and saves the state file at once.
     */
    private void storeBookmark(int index) {
        try {
            bookmarks[index] = bytePos;
        } catch (Exception e) {
        }

        saveState();
    }

    /**
     * Jumps to the stored offset; the redraw lays out from there.
     */
    private void recallBookmark(int index) {
        bytePos = bookmarks[index];
        state = STATE_REDRAW;
        subState = 0;
        signal.pulse();
    }

    /**
     * Jumps back to lastPosition with a redraw.
     */
    private void restorePosition() {
        try {
            bytePos = lastPosition;
            state = STATE_REDRAW;
            subState = 0;
            signal.pulse();
        } catch (Exception e) {
        }
    }

    /**
     * Returns to where the bookmark menu came from: the main menu on its bookmarks row, or the
     * page after applying option changes.
     */
    private void leaveBookmarkMenu() {
        if (fromMainMenu) {
            showMainMenu(2);
        } else if (ensureDocument()) {
            state = STATE_REDRAW;
            subState = 0;
            signal.pulse();
        }
    }

    /**
     * Runs on the event thread when a form closes. It reads and trims the text, returns the
     * display to the canvas, reads the two checkboxes only when accepted, and then acts on
     * dialogType, mostly by setting fields and a state for the worker.
     */
    private void onDialogResult(boolean accepted) {
        String text;
        if (inputField != null) {
            text = inputField.getString();
            text = text.trim();
        } else {
            text = null;
        }

        Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
        inputField = null;
        boolean firstOption = false;
        boolean secondOption = false;
        if (accepted && optionGroup != null) {
            firstOption = optionGroup.isSelected(0);
            if (optionGroup.size() > 1) {
                secondOption = optionGroup.isSelected(1);
            }
        }

        optionGroup = null;
        lastActivity = System.currentTimeMillis();
        setCommandListener(this);
        switch (dialogType) {
            case 0:
                if (accepted) {
                    try {
                        // The page number becomes a byte offset: page 3 gives 2 × AppUi.PAGE_SIZE.
                        // Text that is not a number throws and is ignored, leaving the position
                        // unchanged.
                        bytePos = (Integer.valueOf(text).intValue() - 1) * AppUi.PAGE_SIZE;
                        if (bytePos < 0) {
                            bytePos = 0;
                        }

                        state = STATE_GOTO;
                        signal.pulse();
                    } catch (Exception e) {
                    }
                }

                repaint();
                break;
            case 1:
                if (accepted && !text.equals("")) {
                    saveState();
                    // try the known extensions when the name has none
                    if (!FileBuffer.exists(text) && text.indexOf('.') < 0) {
                        for (int i = 0; i < AppUi.extensions.length; i++) {
                            String candidate = text + AppUi.extensions[i];
                            if (FileBuffer.exists(candidate)) {
                                text = candidate;
                                break;
                            }
                        }
                    }

                    // An archive opens as a folder in the file list instead of as a document.
                    if (DirectoryLister.isArchive(text)) {
                        AppUi.addRecentFile(text);
                        selectedFolderName = "";
                        AppUi.currentDir = text;
                        showFileList();
                        break;
                    }

                    // addToRecent makes STATE_OPEN add the path to the recent files.
                    AppUi.addToRecent = true;
                    ensureDocument();
                    openPath(text);
                    break;
                }

                repaint();
                break;
            case 2:
                if (accepted && !text.equals("")) {
                    saveState();
                    // downloadUrl carries the source and the name field joined by '!'. The web search
                    // below uses the same shape with "!0".
                    downloadUrl = text + "!" + nameField.getString();
                    // The file name is taken from after the last slash of the source, or from its
                    // start when it has none.
                    int slash = text.lastIndexOf('/');
                    if (slash < 0) {
                        slash = -1;
                    }

                    String name = text.substring(slash + 1, text.length());
                    // Names that AppUi.isNotTextFile does not flag keep only the part before their
                    // first dot, plus .txt.
                    if (!AppUi.isNotTextFile(name)) {
                        int dot = name.indexOf('.');
                        if (dot > 0) {
                            name = name.substring(0, dot) + ".txt";
                        }
                    }

                    // The save-name form, dialog type 3, follows.
                    AppUi.showInputForm(AppUi.resourceStrings[61], TextField.URL, name, (byte) 3);
                    break;
                }

                repaint();
                break;
            case 3:
                if (accepted && !text.equals("")) {
                    // The dialog's first checkbox sets rawDownload and the second sets clearSearch.
                    // Both stay false when the dialog is cancelled.
                    rawDownload = firstOption;
                    clearSearch = secondOption;
                    // A new name without an extension is saved as a .txt file.
                    if (!FileBuffer.exists(text) && text.indexOf('.') < 0) {
                        text = text + ".txt";
                    }

                    downloadFile = text;
                    AppUi.addToRecent = true;
                    synchronized (lock) {
                        state = STATE_DOWNLOAD;
                        subState = 0;
                        signal.pulse();
                    }
                    break;
                }

                repaint();
                break;
            case 4: {
                // A new query starts from the document start; the same query starts past the last
                // hit.
                String query = text.trim();
                if (accepted && !query.equals("")) {
                    if (!searchQuery.equals(query)) {
                        searchIndex = 0;
                    } else if (searchIndex > 0) {
                        searchIndex++;
                    }

                    searchQuery = query;
                    state = STATE_FIND;
                    signal.pulse();
                }

                repaint();
                break;
            }
            case 5:
                if (accepted && !text.equals("")) {
                    saveState();
                    // The web search result is downloaded into search.txt like any download, with
                    // the text encoded by CharTables.encodeUrl.
                    downloadUrl = "http://search.example/cgi-bin/hax/search.cgi/rawsearch?charset="
                          + AppUi.resourceStrings[107] + "&string=" + CharTables.encodeUrl(text) + "!0";
                    downloadFile = "search.txt";
                    AppUi.addToRecent = true;
                    synchronized (lock) {
                        state = STATE_DOWNLOAD;
                        subState = 0;
                        signal.pulse();
                    }

                    repaint();
                }
                break;
            case 7:
                if (accepted) {
                    // A confirmed delete moves the worker to STATE_DELETE, which deletes the file
                    // under the cursor.
                    state = STATE_DELETE;
                    signal.pulse();
                    repaint();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rewrites options.dat in exactly the order loadOptions reads it, so a new field must go at
     * the same place in both. The path is written as its byte length and bytes in the default
     * encoding; loadOptions accepts lengths from 1 to 254. Write errors are ignored and the file
     * is closed.
     */
    private void saveOptions(boolean showHelp) {
        ByteSource file = null;
        try {
            file = FileBuffer.openFile("options.dat");
            file.writeByte(OPTIONS_MAGIC);
            file.writeByte(autoOffMinutes);
            file.writeByte(reminderMinutes);
            file.writeByte(lineSpacing);
            file.writeByte(codePage);
            file.writeByte(upperCase);
            file.writeInt(fontId);
            file.writeBoolean(backlightOn);
            file.writeBoolean(joinLines);
            file.writeBoolean(trimSpaces);
            file.writeBoolean(joinHyphens);
            file.writeBoolean(hyphenate);
            file.writeBoolean(showScrollBar);
            file.writeByte(barPosition);
            int length = currentPath.getBytes().length;
            file.writeInt(length);
            file.writeBytes(currentPath.getBytes(), 0, length);
            file.writeBoolean(invertText);
            file.writeBoolean(transliterate);
            file.writeBoolean(leftMargin);
            file.writeBoolean(topMargin);
            file.writeBoolean(justify);
            file.writeBoolean(breakSentences);
            for (int i = 0; i < 3; i++) {
                file.writeInt(timerValues[i]);
            }
            file.writeBoolean(showHelp);
        } catch (Exception e) {
        }
        if (file != null) {
            file.close();
        }
    }

    /**
     * Shows an alert that stays up until dismissed and moves the worker to STATE_FATAL; the next
     * showNotify then quits.
     */
    private void showFatalError(String msg) {
        try {
            Alert alert = new Alert("Fatal error", msg, null, AlertType.ERROR);
            // The alert stays until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert, this);
            fatalShown = true;
        } catch (Exception e) {
            ;
        }

        state = STATE_FATAL;
        signal.pulse();
    }

    /**
     * Quitting is deferred to the next paint, which runs on the event thread.
     */
    public static final void requestQuit() {
        quitPending = true;
        MIDlet1.canvas.repaint();
    }

    /**
     * The listener is removed, options saved if a document was opened, the worker stopped and
     * joined, and only then the pager stopped and the document and state file closed, so the
     * worker no longer uses them while they close.
     */
    public final void shutdown() {
        setCommandListener(null);
        if (documentOpened) {
            saveOptions(false);
        }

        if (worker != null) {
            stopped = true;

            try {
                signal.pulse();
                worker.join();
            } catch (Exception e) {
            }
        }

        if (pager != null) {
            pager.cancelAndWait();
            pager.shutdown();
            pager = null;
        }

        if (document != null) {
            document.close();
        }

        if (stateStore != null) {
            stateStore.close();
        }

    }

    /**
     * While reading, the worker blits pages straight to the screen, so paint draws nothing then;
     * in other states it copies the frame buffer.
     */
    protected final void paint(Graphics graphics) {
        if (state != STATE_READING) {
            graphics.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // A paint after requestQuit ends the application. Main menu entry 5 leads here through
        // requestQuit.
        if (quitPending) {
            quitPending = false;
            MIDlet1.quit();
        }
    }

    /**
     * Quits the first time the canvas is shown after the fatal alert.
     */
    protected final void showNotify() {
        if (fatalShown) {
            fatalShown = false;
            MIDlet1.quit();
        }
    }

    /**
     * Draws the page number and total at the left, the timer number with a shrinking line for the
     * time left, and the clock at the right, then inverts every pixel byte unless invertText is
     * set. nextStatusTime moves STATUS_DELAY ahead.
     */
    private void drawStatusBar() {
        barCanvas.clear((byte) 0);
        int colWidth;
        int lineY;
        if (wideScreen) {
            colWidth = 5;
            lineY = 4;
        } else {
            colWidth = 4;
            lineY = 3;
        }

        barGraphics.setClip(0, 0, screenWidth, barHeight);
        if (timerIndex > 0) {
            // remaining time of the page timer as a shrinking line
            int barStart = colWidth * 10 + 2;
            int period = timerValues[timerIndex - 1] * TextPager.linesPerPage;
            // Example: colWidth 5 puts barStart at 52; with a 12000 ms period and 6000 ms left,
            // barEnd is 52 + 29 × 6000 / 12000 = 66. The line is capped at 29 pixels.
            int barEnd = (int) (barStart + 29 * (timerDeadline - System.currentTimeMillis()) / period);
            if (barEnd > barStart + 29) {
                barEnd = barStart + 29;
            }

            barGraphics.drawLine(barEnd, lineY, barStart, lineY);
            font.drawString(barGraphics, colWidth * 9 + 2, 1, Integer.toString(timerIndex));
        }

        // Total pages are document.length / PAGE_SIZE + 1.
        font.drawString(barGraphics, 1, 1, bytePos / AppUi.PAGE_SIZE + 1 + "/" + (document.length / AppUi.PAGE_SIZE + 1));
        font.drawString(barGraphics, screenWidth - colWidth * 6 - 4, 1, AppUi.currentTimeText());
        nextStatusTime = System.currentTimeMillis() + STATUS_DELAY;
        // One bit per pixel: for an aligned width of 136 and barHeight 8 the buffer is 17 × 8 =
        // 136 bytes.
        int size = AppUi.alignToByte(screenWidth) / 8 * barHeight;
        byte[] pixelBuffer = new byte[size];
        barCanvas.getPixelBytes(pixelBuffer, 0, 0, AppUi.alignToByte(screenWidth), barHeight);
        if (!invertText) {
            for (int i = 0; i < size; ++i) {
                pixelBuffer[i] = (byte) (pixelBuffer[i] ^ 0xffffffff);
            }
        }

        barCanvas.setPixels(pixelBuffer, 0, 0, AppUi.alignToByte(screenWidth), barHeight);
    }

    /**
     * Wakes the worker for an extra pass.
     */
    public final void tick() {
        signal.pulse();
    }

    /**
     * Restarts the page timer with a full period of value × linesPerPage; with the timer off
     * nothing changes.
     */
    private void restartTimer() {
        if (timerIndex != 0) {
            timerDeadline = System.currentTimeMillis()
                  + timerValues[timerIndex - 1] * TextPager.linesPerPage;
        }
    }

    /**
     * Turns the page timer off.
     */
    public final void resetTimers() {
        timerIndex = 0;
        timerDeadline = 0L;
    }
}
