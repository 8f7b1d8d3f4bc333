/*
 * Runs a paged text reader on a full-screen Nokia UI canvas. Key callbacks on the UI thread mostly
 * just record a pending command and wake a scheduler. A single worker thread in run then acts on
 * screenState and stateStep to turn pages, drive the menus, open books, download, search and
 * delete. Drawing goes into the shared off-screen bufferImage under a lock on that image, and
 * paint copies it to the screen. A TextPager lays out pages into slot images in the background;
 * the worker polls isIdle, shows the finished slot and saves the position. Each book's position,
 * furthest point, code page and five bookmarks live in an index record, global settings and the
 * last path live in options.dat, and input forms come back through commandAction into handleInput.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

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
 * Main MIDP canvas handling all UI and state management.
 * Runs a state machine (via Thread) for page loading, menu navigation, network downloads.
 * Uses Nokia FullCanvas API, double-buffered rendering via an off-screen image.
 */
public class ReaderCanvas extends FullCanvas implements CommandListener, Runnable {

    // pending key commands
    private static final byte CMD_NONE = 0;
    private static final byte CMD_UP = 1;
    private static final byte CMD_DOWN = 2;
    private static final byte CMD_SELECT = 3;
    private static final byte CMD_BACK = 4;
    /**
     * The values only need to be distinct; keyAction holds one of them from keyPressed until the
     * worker consumes it and sets CMD_NONE again.
     */
    private static final byte CMD_DELETE = 6;
    private static final byte CMD_INFO = 5;
    private static final byte CMD_GOTO = 7;
    // worker states
    private static final byte STATE_READING = 0;
    /**
     * NEXT_PAGE, PREV_PAGE and REDRAW share one staged handler in run with steps 0 to 2 kept in
     * stateStep; OPEN, DOWNLOAD and SEARCH use stateStep for their own steps, and STATE_MENU
     * stores the MENU_ id in it.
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
    // menus shown in the menu state, kept in stateStep
    private static final byte MENU_MAIN = 0;
    private static final byte MENU_FILES = 1;
    private static final byte MENU_SETTINGS = 2;
    private static final byte MENU_BOOKMARKS = 3;
    private static final byte MENU_FONTS = 4;
    private static final byte MENU_TEXT_FORMAT = 5;
    private static final byte MENU_LAYOUT = 6;
    private static final byte MENU_CODE_PAGE = 7;
    private static final byte MENU_SPEEDS = 8;
    /**
     * Single-byte glyph codes for the renderer's drawBytes or wrapped in a String; drawMenu draws
     * the arrows when items lie above or below the window, and showLayoutMenu uses them in labels.
     */
    public static final byte[] UP_ARROW = {-122, };
    public static final byte[] DOWN_ARROW = {-121, };
    private static final byte[] ELLIPSIS_GLYPH = {-120, };
    /**
     * Appended as a char to file names that are cut short in showFileBrowser, while the width of
     * ELLIPSIS_GLYPH is what that truncation reserves for it.
     */
    private static final char ELLIPSIS = 0x88;
    private static final byte[] MARK_GLYPH = {-119, };
    /**
     * Milliseconds between status bar refreshes while reading; drawStatusBar sets nextStatusTime
     * this far ahead each time it draws.
     */
    private static final int STATUS_DELAY = 950;
    /**
     * First byte of options.dat; if it differs, loadOptions drops the rest of the file and keeps
     * its defaults.
     */
    private static final byte OPTIONS_MAGIC = 55;
    /**
     * First byte of each per-book state record; loadState stops reading when it differs and the
     * record is then rewritten by saveState.
     */
    private static final byte STATE_MAGIC = 50;
    /**
     * Set in init when the splash is drawn and zeroed once STATE_OPEN has held it for two seconds.
     */
    private long splashTime;
    /**
     * Font for menus, headers and the status bar, created in STATE_INIT; book text is drawn with
     * the pager's own font, which reloadBook compares with the settings.
     */
    public static FontBase fontRenderer;
    /**
     * The open book; it is null from the moment a book is closed until STATE_OPEN opens the next
     * one.
     */
    public static DataSource currentBook = null;
    /**
     * Per-book index record holding position and bookmarks. It stays null when it cannot be
     * opened, and saveState, saveProgress and loadState then return early. They also lock on it.
     */
    private DataSource stateSource = null;
    public static String currentPath = "";
    /**
     * Byte offsets of the first and last byte of the shown page within currentBook; step 2 of the
     * page handler copies them from the pager's finished slot.
     */
    public static int pageOffset;
    public static int pageEnd;
    /**
     * Furthest page offset read so far, stored in the state record; jumpToFurthest returns to it.
     */
    private int furthestOffset;
    /**
     * Five saved page offsets, one per bookmark row; 0 counts as an empty slot both in the menu
     * star and when restoring.
     */
    private int[] bookmarks = new int[5];
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Off-screen frame that paint copies; code in this class that draws into it synchronizes on
     * the image, as paint does.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * DirectGraphics view of the buffer, passed with bufferGraphics to invertArea and
     * drawStatusBar.
     */
    public static DirectGraphics directGraphics;
    /**
     * Pager slot image borrowed by selectPage as scratch space for the menu backdrop; drawHeader
     * copies it into the buffer before each menu is drawn.
     */
    private Image pageImage;
    private Graphics pageGraphics;
    /**
     * Created in STATE_INIT; every page turn, search, download and index sync runs through it and
     * is polled with isIdle.
     */
    private TextPager pager = null;
    /**
     * Written on the UI thread by keyPressed and read by the worker, which resets it to CMD_NONE
     * once the action is done.
     */
    private byte keyAction = CMD_NONE;
    /**
     * Serves as the key-repeat window, the worker's longest idle wait per pass and the extra pause
     * per search poll.
     */
    private static final int REPEAT_MS = 500;
    /**
     * Grows while page keys repeat within REPEAT_MS; the page handler jumps (repeatCount + 2) / 3
     * pages before laying out.
     */
    private int repeatCount = 0;
    private long repeatWindow = System.currentTimeMillis();
    /**
     * Set by registerKey for page keys; checkKeyState sees it while a turn is in progress and
     * restarts the turn.
     */
    private boolean keyPending;
    /**
     * True at the start of a page turn; step 1 shows the loading message only while it is still
     * true, so the message appears once per turn.
     */
    private boolean firstPass = true;
    /**
     * Set by destroy; the worker loop checks it before and after each wait.
     */
    private boolean stopRequested = false;
    /**
     * Only used as a monitor: openPath and handleInput set the state under it, and run reads
     * screenState under it.
     */
    private Integer stateLock = new Integer(0);
    /**
     * Current STATE_ value that run dispatches on each pass.
     */
    private int screenState;
    /**
     * Sub-step within the current state, or the MENU_ id while in STATE_MENU.
     */
    private int stateStep;
    /**
     * Cursor row within the visible window; the selected item is scrollOffset + cursorIndex
     * everywhere in run.
     */
    public static int cursorIndex;
    public static int scrollOffset;
    /**
     * Last progress value drawn. It is set to 255 when a download or search starts, and the
     * progress is redrawn only when it differs from this.
     */
    private int lastProgress;
    /**
     * Rows of the current menu; setMenuItem replaces one in place when a setting is toggled.
     */
    public static String[] menuItems;
    /**
     * Number of menu rows that fit below the header, computed in STATE_INIT from the UI font's
     * line height.
     */
    public static int visibleRows;
    /**
     * Set when a setting that changes page layout is toggled; reloadBook then reconfigures the
     * pager and saves the state record. It is cleared when a menu opens from reading.
     */
    private boolean menuDirty;
    /**
     * Row index of Back in the font menu, which is fontCount + 3.
     */
    private int lastMenuIndex;
    /**
     * True when the bookmark menu was opened from the main menu, so Back returns there instead of
     * to the page.
     */
    private boolean fromMenu;
    /**
     * Set in the back-key case of keyPressed; when true, Back in the bookmark menu leaves it
     * instead of jumping to the row under the cursor.
     */
    private boolean toggleFlag;
    /**
     * Download request stored by handleInput for STATE_DOWNLOAD: the URL, then below it the target
     * record name, the raw option and whether search.txt is deleted first.
     */
    private String pendingUrl;
    private String pendingFileName;
    private boolean pendingRaw;
    private boolean pendingDeleteSearch;
    /**
     * Last search query; an empty string makes key 4 open the search form instead of searching
     * again.
     */
    private String searchText;
    /**
     * Byte offset of the last match, or 0 when there is none; it is raised by one before a
     * repeated search so the same match is not found again.
     */
    private int searchIndex;
    /**
     * Time of the last key, form return or busy worker pass.
     */
    public static long lastActivity = System.currentTimeMillis();
    /**
     * Start time of the current page turn; step 2 adds the elapsed time to autoScrollDeadline so
     * rendering does not shorten the reading interval.
     */
    private long stepStart;
    /**
     * Reset when the reminder interval is changed in the settings menu.
     */
    public static long lastReminderTime = System.currentTimeMillis();
    /**
     * When non-zero, the time at which STATE_READING redraws the page to clear a message; 0 means
     * nothing pending, and drawFrame and the page handler clear it.
     */
    private long autoReturnTime = 0;
    /**
     * Time of the next automatic page turn; it only counts while autoScrollSlot is non-zero, and 0
     * means no turn is pending.
     */
    private long autoScrollDeadline = 0;
    /**
     * Time after which STATE_READING redraws the status bar; drawStatusBar moves it STATUS_DELAY
     * ahead.
     */
    private long nextStatusTime = System.currentTimeMillis();
    /**
     * Active speed preset, 1 to 3, or 0 for no auto-scroll; run sets it to 0 whenever the state is
     * not one of the reading states.
     */
    public static int autoScrollSlot = 0;
    /**
     * Stepped by 5 up to 20 in the settings menu, then back to 0, which shows the off label.
     */
    public static byte autoOffMinutes;
    /**
     * Stepped by 10 up to 60, then back to 0, which shows the off label.
     */
    public static byte reminderMinutes;
    /**
     * Extra line spacing, cycled from -2 to 3 in the text format menu.
     */
    static byte lineSpacing;
    static boolean justify;
    /**
     * 0 or 1; stored as a byte in options.dat and compared with the pager font's upperCase in
     * reloadBook.
     */
    private static byte upperCase;
    /**
     * 0 to 3, set from the code page menu row; stored both in options.dat and in each book's state
     * record.
     */
    private static byte codePage;
    /**
     * Id of the chosen book font; loadOptions replaces an id unknown to UiHelper.indexOfFontId
     * with the small system font.
     */
    private static int fontId;
    /**
     * Applied through UiHelper.setBacklight on every key press and when toggled in settings.
     */
    private static boolean backlightOn;
    static boolean joinLines;
    static boolean trimSpaces;
    static boolean joinHyphens;
    static boolean hyphenate;
    static boolean showScrollBar;
    static byte statusMode;
    static boolean invertColors;
    static boolean leftMargin;
    static boolean topMargin;
    static boolean breakSentences;
    static boolean transliterate;
    /**
     * Per-line delay of the three auto-scroll presets, 100 to 2000; times TextPager.linesPerPage
     * it gives the page interval, e.g. 1200 times 10 lines is 12000 ms.
     */
    private static int[] speedPresets = new int[3];
    /**
     * Widgets of the current input form; handleInput reads and clears inputField and choiceGroup,
     * and reads numberField for downloads.
     */
    public static TextField inputField;
    public static TextField numberField;
    /**
     * The cases in handleInput are 0 to 7, the same numbers passed as the last argument of the
     * showInputForm calls here.
     */
    public static byte inputMode;
    public static ChoiceGroup choiceGroup;
    /**
     * Reset to 0 when the file list is built and on each cursor move in it.
     */
    public static int marqueeOffset = 0;
    public static long marqueeTime = 0;
    /**
     * Name preselected in the file list; it is set to the archive path when an archive is left,
     * and cleared when a new archive becomes the root.
     */
    private String selectedFolderName = "";
    /**
     * Worker running run; destroy joins it before releasing the pager and the book.
     */
    private Thread workerThread = null;
    /**
     * Set by requestExit; paint clears it and quits after drawing the next frame.
     */
    private static boolean exitRequested = false;
    /**
     * Set once a fatal alert is shown; showNotify quits when the canvas comes back after it.
     */
    private boolean errorShown = false;
    /**
     * Set when a book first finishes opening; destroy clears the crash flag and saves options only
     * then.
     */
    private boolean bookOpened = false;
    /**
     * True for screens at least 128 pixels wide; it picks sizes in init, the UI font in STATE_INIT
     * and the digit layout in drawStatusBar.
     */
    private boolean wideScreen;
    /**
     * Width of the menu list panel and of the right label panel, set in STATE_INIT; barHeight is
     * the status bar height set in init.
     */
    public static int listWidth;
    public static int panelWidth;
    public static int barHeight;
    /**
     * Wait/wake object between the UI thread and the worker; every state change here is followed
     * by wake so the worker reacts without waiting out REPEAT_MS.
     */
    private Scheduler scheduler = new Scheduler();
    /**
     * True when init found the crash flag; STATE_INIT then resets fontId and currentPath.
     */
    private boolean firstRun;


    public ReaderCanvas() {
        try {
            // Builds the off-screen buffer, shows the splash image and starts the worker thread;
            // any exception is reported through showError, which moves the canvas to STATE_FATAL.
            init();
        } catch (Exception e) {
            showError(e.toString() + e.getMessage());
        }
    }
    /**
     * Copies a finished page image into the buffer and repaints at once; the lock is released
     * before serviceRepaints because paint takes the same lock.
     */
    private void blit(int x, int y, Image img) {
        synchronized (bufferImage) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.drawImage(img, x, y, Graphics.TOP|Graphics.LEFT);
        }
        repaint();
        serviceRepaints();
    }
    /**
     * Runs on the constructing thread before the worker exists, so the sizes and static fields it
     * sets are in place when STATE_INIT runs.
     */
    private void init() throws Exception {
        // A leftover crash flag means the last run did not reach destroy; that run is treated as
        // the first, and STATE_INIT later resets fontId and currentPath for it.
        firstRun = RecordStoreFile.crashFlagExists();
        if (firstRun) {
            UiHelper.playBeep();
        }
        UiHelper.gcIfLowMemory();
        screenWidth = getWidth();
        screenHeight = getHeight();
        wideScreen = screenWidth >= 128;
        // The buffer is as tall as the screen; its width comes from UiHelper.roundUp8 of the
        // screen width, while clipping and drawing use screenWidth.
        bufferImage = Image.createImage(UiHelper.roundUp8(screenWidth), screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
        String splashPath;
        // The splash resource is picked by screen height: 150 and up, above 64, or 64 and below.
        if (screenHeight >= 150) {
            splashPath = "resource:res/title_cx65.png";
        } else if (screenHeight > 64) {
            splashPath = "resource:res/title_sl45.png";
        } else {
            splashPath = "resource:res/title_m50.png";
        }
        // The image bytes are read in full and passed to Image.createImage; the stream, array and
        // image references are nulled as soon as they are no longer needed.
        DataSource ds = JarSource.openJar(splashPath);
        int len = ds.size;
        byte[] data = new byte[len];
        ds.readBytes(data, 0, len);
        ds.close();
        ds = null;
        Image logoImg = Image.createImage(data, 0, len);
        data = null;
        bufferGraphics.drawImage(logoImg,
            (screenWidth - logoImg.getWidth()) / 2,
            (screenHeight - logoImg.getHeight()) / 2,
            Graphics.TOP|Graphics.LEFT);
        logoImg = null;
        // The splash is shown right away, before fonts and options load on the worker.
        repaint();
        serviceRepaints();
        // Marks when the splash went up, so STATE_OPEN can hold it for at least two seconds. A zero
        // here later means the splash is already gone.
        splashTime = System.currentTimeMillis();
        UiHelper.gcIfLowMemory();
        MIDlet1.decoder = new TextCodec();
        // Screens at least 128 pixels wide get the larger message box and status bar; STATE_INIT
        // uses the same flag to pick the font and the side panel width.
        if (wideScreen) {
            UiHelper.boxWidth = 96;
            UiHelper.boxHeight = 12;
            barHeight = 8;
        } else {
            UiHelper.boxWidth = 80;
            UiHelper.boxHeight = 11;
            barHeight = 7;
        }
        // STATE_INIT loads fonts and options on the worker thread; the scheduler is woken so the
        // first pass does not wait out the 500 ms timeout.
        screenState = STATE_INIT;
        scheduler.wake();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        workerThread = new Thread(this);
        workerThread.start();
        workerThread.setPriority(Thread.NORM_PRIORITY);
    }
    /**
     * Writes only the current page offset into the per-book state record, just after the one-byte
     * magic, and grows furthestOffset when the reader has passed the furthest point so far.
     */
    private void saveProgress() {
        if (stateSource == null) {
            return;
        }
        synchronized (stateSource) {
            try {
                // Offset 1 skips the magic byte; the page offset and then furthestOffset follow,
                // in the layout saveState writes.
                stateSource.seek(1);
                stateSource.writeIntLE(pageOffset);
                // furthestOffset only ever grows here, so it keeps the furthest position reached,
                // which jumpToFurthest returns to.
                if (pageOffset > furthestOffset) {
                    furthestOffset = pageOffset;
                    // Written straight after the page offset, so it lands in the furthestOffset
                    // field of the record.
                    stateSource.writeIntLE(furthestOffset);
                }
            } catch (Exception e) {
            }
        }

    }
    /**
     * Routes form commands: OK and CANCEL both end in handleInput with accept true or false, EXIT
     * quits, and ITEM passes its label to UiHelper.setFieldsFromText.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            MIDlet1.quit();
        } else if (command.getCommandType() == Command.OK) {
            handleInput(true);
        } else if (command.getCommandType() == Command.CANCEL) {
            handleInput(false);
        } else if (command.getCommandType() == Command.ITEM) {
            UiHelper.setFieldsFromText(command.getLabel());
        }
    }
    /**
     * Held keys arrive as presses, so registerKey's counting speeds up page turns while a key is
     * held.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
    /**
     * Counts presses that come within REPEAT_MS of the previous one; a longer gap resets
     * repeatCount to 0.
     */
    private void registerKey() {
        keyPending = true;
        long now = System.currentTimeMillis();
        if (now > repeatWindow) {
            repeatCount = 0;
        } else {
            // Each quick press adds 1 + repeatCount / 5, so the count speeds up: 0, 1, 2, 3, 4, 5,
            // 7, 9, 11, 14.
            repeatCount = repeatCount + 1 + repeatCount / 5;
        }
        repeatWindow = now + REPEAT_MS;
    }
    /**
     * Runs on the UI thread. Apart from key 4, which starts a search or opens the search form
     * itself, it only records keyAction or changes auto-scroll timing, then wakes the worker.
     */
    protected final void keyPressed(int keyCode) {
        lastActivity = System.currentTimeMillis();
        // Any key switches the backlight back to the saved setting.
        UiHelper.setBacklight(backlightOn);
        // In STATE_MENU, key 2 is turned into -59, the previous-page code, which the menu takes
        // as cursor up.
        if(screenState == STATE_MENU && keyCode == Canvas.KEY_NUM2 ) { keyCode = -59; }
        switch (keyCode) {
            // Key 1 sets CMD_DELETE outside reading mode, which the menu uses to ask about
            // deleting a file, then falls through into the auto-scroll handling, which only acts
            // in STATE_READING.
            case Canvas.KEY_NUM1:

                if (screenState != STATE_READING) {
                    keyAction = CMD_DELETE;
                }
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                if (screenState == STATE_READING) {
                    // KEY_NUM1 to KEY_NUM3 are consecutive codes, so keys 1 to 3 map to preset
                    // slots 1 to 3.
                    int slot = keyCode - Canvas.KEY_NUM1 + 1;
                    // Pressing the key of the active preset turns auto-scroll off.
                    if(autoScrollSlot == slot) {
                        autoScrollSlot = 0;
                        autoScrollDeadline = 0;
                        // statusMode 0 means no status bar, so a text message is shown and the page
                        // returns on its own after a second.
                        if(statusMode == 0) {
                            UiHelper.showMessage(UiHelper.strings[28]);
                            autoReturnTime = System.currentTimeMillis() + 1000;
                        }
                    } else {
                        long remaining;

                        // When switching presets, the time left is rescaled by the new-to-old
                        // interval ratio and the next turn comes after it.
                        if(autoScrollSlot == 0) {
                            remaining = 0;
                        } else {
                            remaining = autoScrollDeadline - System.currentTimeMillis();
                            if(remaining < 0) {
                                remaining = 0;
                            }
                            long newInterval = speedPresets[slot - 1] * TextPager.linesPerPage;
                            long oldInterval = speedPresets[autoScrollSlot - 1] * TextPager.linesPerPage;
                            // Example: new 1200, old 600, 100 left gives 1200*100/600 = 200. A zero
                            // oldInterval would throw here.
                            remaining = (newInterval * remaining) / oldInterval;
                            if(remaining < 0) {
                                remaining = 0;
                            }
                        }
                        autoScrollSlot = slot;
                        // With no preset active before, remaining is 0, so the first automatic
                        // turn is due on the worker's next pass.
                        autoScrollDeadline = System.currentTimeMillis() + remaining;
                        if(statusMode == 0) {
                            UiHelper.showMessage(UiHelper.strings[29] + slot);
                            autoScrollDeadline += 1000;
                        }
                    }
                }
                break;

            case Canvas.KEY_NUM4:

                // Key 4 during a search cancels it and clears searchText, so the reading branch
                // below opens the search form again.
                if (screenState == STATE_SEARCH) {
                    pager.cancelAndWait();
                    screenState = STATE_READING;
                    searchText = "";
                }
                if (screenState == STATE_READING) {
                    // With no previous query the search form opens over the bookmark menu frame;
                    // otherwise the last query is searched again from just past the previous
                    // match.
                    if (searchText.equals("")) {
                        menuDirty = false;
                        showBookmarks(true);
                        keyAction = CMD_NONE;
                        UiHelper.showInputForm(UiHelper.strings[56], TextField.URL, searchText, (byte) 4);
                    } else {
                        screenState = STATE_SEARCH;
                        stateStep = 0;
                        scheduler.wake();
                        if (searchIndex > 0) {
                            searchIndex++;
                        }
                        pager.startSearch(searchText, searchIndex);
                    }
                }
                break;

            // next page
            case -60:
            case -14:
            case -2:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM8:
                keyAction = CMD_DOWN;
                registerKey();
                break;

            // previous page
            case -59:
            case -13:
            case -1:
                keyAction = CMD_UP;
                registerKey();
                break;

            case -26:
            case Canvas.KEY_NUM5:
                keyAction = CMD_INFO;
                break;

            case -7:
            case -4:
                keyAction = CMD_BACK;
                toggleFlag = (keyCode == -12);
                break;

            case -6:
            case -3:
                keyAction = CMD_SELECT;
                break;

            case Canvas.KEY_NUM6:
                keyAction = CMD_GOTO;
                break;

            // Key 7 pushes the next automatic page turn back by three seconds without changing the
            // preset.
            case Canvas.KEY_NUM7:
                autoScrollDeadline += 3000;
                break;

            default:
                break;
        }

        // Every key wakes the worker so the action is handled without waiting out the REPEAT_MS
        // wait.
        scheduler.wake();
    }
    /**
     * Asks the pager, through releaseSlot(pageOffset), for a slot index and borrows that slot's
     * image and graphics as the menu canvas.
     */
    private void selectPage() {
        int slot = pager.releaseSlot(pageOffset);
        pageImage = pager.images[slot];
        pageGraphics = pager.graphicsContexts[slot];
    }
    private void drawFrame() {
        // A pending auto return is cleared here, so STATE_READING does not redraw the page over a
        // menu.
        autoReturnTime = 0;
        selectPage();
        pageGraphics.setClip(0, 0, screenWidth, screenHeight);
        UiHelper.fillGray(pageImage, pageGraphics, 0);
        pageGraphics.setGrayScale(0);
        int y = 0;
        // Each band is 10 pixels high with a line every 2 pixels across; x starts at -10 so lines
        // that begin left of the edge still cover the left corner.
        while (y < screenHeight + 10) {
            int x = -10;
            while (x < screenWidth) {
                pageGraphics.drawLine(x, y, x + 10, y + 10);
                x += 2;
            }
            y += 10;
        }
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
        // The box tops use the same formulas as upperY and lowerY in drawHeader, so both key
        // labels land inside them.
        UiHelper.drawPanelBox(pageGraphics, screenHeight - 15 - fontRenderer.lineHeight * 2);
        UiHelper.drawPanelBox(pageGraphics, screenHeight - 9 - fontRenderer.lineHeight);
    }
    /**
     * Restores the backdrop from pageImage into the buffer, then writes the two key labels
     * centered in the right panel and the title, and inverts the title bar of the list.
     */
    private void drawHeader(String title, String upper, String lower) {
        synchronized (bufferImage) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int upperY = screenHeight - 15 - fontRenderer.lineHeight * 2;
            int lowerY = screenHeight - 9 - fontRenderer.lineHeight;
            // Centering: with screenWidth 128 and panelWidth 39 the center is 128 - 2 - 19 = 107,
            // so a 20-pixel label starts at 97.
            fontRenderer.drawString(bufferGraphics, screenWidth - 2 - panelWidth / 2 - fontRenderer.stringWidth(upper) / 2, upperY + 2, upper);
            fontRenderer.drawString(bufferGraphics, screenWidth - 2 - panelWidth / 2 - fontRenderer.stringWidth(lower) / 2, lowerY + 2, lower);
            fontRenderer.drawString(bufferGraphics, 4, 4, title);
            UiHelper.invertArea(3, 3, listWidth - 5, fontRenderer.lineHeight + 2, bufferGraphics, directGraphics);
        }
    }
    /**
     * Clears the list area and draws the visible items from scrollOffset, plus arrows when items
     * lie above or below the window; the current-item drawing runs after the lock is released.
     */
    private void drawMenu() {
        synchronized (bufferImage) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setGrayScale(255);
            bufferGraphics.fillRect(4, 13, listWidth - 7, screenHeight - 18);

            bufferGraphics.fillRect(4, screenHeight - 5, listWidth - 8, 1);
            bufferGraphics.fillRect(4, screenHeight - 4, listWidth - 9, 1);

            int row = 0;
            while (row < visibleRows && row + scrollOffset < menuItems.length) {
                // Row y is 8 + lineHeight + row * (lineHeight + 1); with lineHeight 8, row 0 sits
                // at 16 and row 2 at 34.
                fontRenderer.drawString(bufferGraphics, 6, 8 + fontRenderer.lineHeight + row * (fontRenderer.lineHeight + 1),
                        menuItems[row + scrollOffset]);
                row++;
            }
            if(scrollOffset > 0) fontRenderer.drawBytes(bufferGraphics, listWidth - 10,
                8 + fontRenderer.lineHeight, UP_ARROW, 0, 1, false);
            if(scrollOffset + visibleRows < menuItems.length) fontRenderer.drawBytes(bufferGraphics,
                listWidth - 10, 8 + fontRenderer.lineHeight + (fontRenderer.lineHeight + 1) * (visibleRows - 1),
                DOWN_ARROW, 0, 1, false);
        }
        UiHelper.drawCurrentItem();
        repaint();
    }
    /**
     * Calls drawCurrentItem once at the old cursor and once at the new one, then repaints only a
     * band three rows high that starts one row above the new cursor.
     */
    private void moveCursor(int newCursor) {
        UiHelper.drawCurrentItem();
        cursorIndex = newCursor;
        UiHelper.drawCurrentItem();
        // The band covers rows cursorIndex - 1 to cursorIndex + 1, which holds both the old and
        // the new row after a one-row move.
        repaint(4, 7 + fontRenderer.lineHeight + (fontRenderer.lineHeight + 1) * (cursorIndex - 1),
            listWidth - 7, (fontRenderer.lineHeight + 1) * 3);
    }
    /**
     * Stops pager work, stores the menu id in stateStep and scrolls so the requested cursor lies
     * in the window.
     */
    private void showMenu(int state, String[] items, int cursor) {
        pager.cancelAndWait();
        stateStep = state;
        menuItems = items;
        cursorIndex = cursor;
        scrollOffset = 0;
        // Example: cursor 7 with 5 visible rows ends with scrollOffset 3 and cursorIndex 4, still
        // item 7.
        while (cursorIndex >= visibleRows) {
            cursorIndex--;
            scrollOffset++;
        }
    }
    /**
     * Main menu, MENU_MAIN. Items 0 to 5 match the cases in run, STATE_MENU and MENU_MAIN.
     */
    private void showMainMenu(int cursor) {
        pager.cancelAndWait();
        // STATE_MENU is set before drawing, so the worker treats the next key as a menu key.
        screenState = STATE_MENU;
        scheduler.wake();
        UiHelper.showLoading();
        String[] items = new String[6];
        int idx = 0;
        items[idx++] = UiHelper.strings[0];
        items[idx++] = UiHelper.strings[1];
        items[idx++] = UiHelper.strings[2];
        items[idx++] = UiHelper.strings[3];
        items[idx++] = UiHelper.strings[4];
        items[idx++] = UiHelper.strings[5];
        showMenu(MENU_MAIN, items, cursor);
        drawFrame();
        drawHeader(UiHelper.strings[6], UiHelper.strings[7], UiHelper.strings[8]);
        drawMenu();
    }
    /**
     * File list, MENU_FILES. Rows 0 to 3 are fixed actions and a divider, and file i sits at
     * row i + 4. The open book or the last left folder is preselected.
     */
    private void showFileBrowser() {
        UiHelper.showLoading();
        marqueeOffset = 0;
        UiHelper.refreshFileList();
        String[] items = new String[UiHelper.fileCount + 4];
        // When the root is an archive, the list shows its members, and the open book matches if
        // its zipfile: path starts with that archive.
        boolean isZipRoot = ZipArchive.isContainer(UiHelper.rootPath);
        boolean fromZip = isZipRoot && currentPath.startsWith("zipfile:" + UiHelper.rootPath);
        int rootLen = UiHelper.rootPath.length();
        int pathLen = currentPath.length();
        boolean sameDir = currentPath.startsWith(UiHelper.rootPath);
        int selectedIdx = 0;
        // Scanning from the end, the first match wins: the folder just left, the open book
        // directly under the root (the length check rules out longer names with the same ending),
        // a member the archive path ends with, or the whole path when the root is one character.
        for (int i = UiHelper.fileCount - 1; i >= 0; i--) {
            if (UiHelper.fileNames[i].equals(selectedFolderName) ||
                sameDir && rootLen + UiHelper.fileNames[i].length() == pathLen && currentPath.endsWith(UiHelper.fileNames[i])
                    || fromZip && currentPath.endsWith(UiHelper.fileNames[i])
                    || rootLen == 1 && UiHelper.fileNames[i].equals(currentPath))  {
                selectedIdx = i;
                break;
            }
        }
        items[0] = UiHelper.strings[109];
        items[1] = UiHelper.strings[32];
        items[2] = UiHelper.strings[104];
        items[3] = "-----------";
        // Names wider than maxWidth are cut until they fit in markerWidth, which leaves room for
        // the ellipsis glyph; maxWidth 70 and a 6-pixel glyph give markerWidth 64.
        int maxWidth = listWidth - 10;
        int markerWidth = maxWidth - fontRenderer.charWidth(ELLIPSIS_GLYPH[0]);
        for (int i = 0; i < UiHelper.fileCount; i++) {
            String fname = UiHelper.fileNames[i];
            int len = fname.length();
            if (fontRenderer.stringWidth(fname) > maxWidth) {
                while (fontRenderer.stringWidth(fname.substring(0, len)) > markerWidth) {
                    len--;
                }
                fname = fname.substring(0, len) + ELLIPSIS;
                len++;
            }
            items[4 + i] = fname;
        }
        // With no files the cursor starts on row 0; otherwise it starts on the preselected file, 4
        // rows below its index.
        if (UiHelper.fileCount == 0) {
            showMenu(MENU_FILES, items, 0);
        } else {
            showMenu(MENU_FILES, items, selectedIdx + 4);
        }
        drawHeader(UiHelper.strings[33], UiHelper.strings[7], UiHelper.strings[8]);

        // The extra label box is drawn only outside archives; its top is clamped to 23 so it stays
        // below the free-space box, which with lineHeight 8 reaches 4 + 3 + 16 = 23.
        if(!isZipRoot) {
            int barTop = screenHeight - 21 - fontRenderer.lineHeight * 3 - 5;
            if(barTop < 23) barTop = 23;
            UiHelper.drawPanelBox(bufferGraphics, barTop);
            fontRenderer.drawString(bufferGraphics, screenWidth - 2 - panelWidth / 2 - fontRenderer.stringWidth(UiHelper.strings[34]) / 2, barTop + 2, UiHelper.strings[34]);
        }

        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        // Free-space box at the top of the panel: a rectangle one pixel down and right as a
        // shadow, a white fill, then the border and two centered lines of text.
        bufferGraphics.fillRect(screenWidth - 1 - panelWidth, 5, panelWidth - 1, 4 + fontRenderer.lineHeight*2);
        bufferGraphics.setGrayScale(255);
        bufferGraphics.fillRect(screenWidth - 2 - panelWidth, 4, panelWidth - 2, 3 + fontRenderer.lineHeight*2);
        bufferGraphics.setGrayScale(0);
        bufferGraphics.drawRect(screenWidth - 2 - panelWidth, 4, panelWidth - 2, 3 + fontRenderer.lineHeight*2);
        fontRenderer.drawString(bufferGraphics, screenWidth - 2 - panelWidth / 2 - fontRenderer.stringWidth(UiHelper.strings[35]) / 2, 6, UiHelper.strings[35]);
        // Free space is shown in Kb up to 9999 Kb, then in whole Mb: 20480 Kb shows as 20Mb.
        int freeKb = RecordStoreFile.probeFreeSpace() / 1024;
        String freeLabel;
        if (freeKb > 9999) {
            freeLabel = (freeKb / 1024) + "Mb";
        } else {
            freeLabel = freeKb + "Kb";
        }
        fontRenderer.drawString(bufferGraphics, screenWidth - 2 - panelWidth / 2 - fontRenderer.stringWidth(freeLabel) / 2, 6 + fontRenderer.lineHeight + 1, freeLabel);

        drawMenu();
    }
    /**
     * Settings menu, MENU_SETTINGS. Items 6 and 7 show their value, or strings[89] when it is 0,
     * which turns the feature off.
     */
    private void showSettingsMenu(int cursor) {
        UiHelper.showLoading();
        String[] items = new String[9];
        items[0] = UiHelper.strings[12];
        items[1] = UiHelper.strings[13];
        items[2] = UiHelper.strings[15];
        items[3] = UiHelper.strings[14];
        items[4] = UiHelper.strings[83];
        items[5] = UiHelper.appendSuffix(UiHelper.strings[16], backlightOn);
        if (autoOffMinutes != 0) {
            items[6] = UiHelper.strings[17] + autoOffMinutes;
        } else {
            items[6] = UiHelper.strings[17] + UiHelper.strings[89];
        }
        if (reminderMinutes != 0) {
            items[7] = UiHelper.strings[18] + reminderMinutes;
        } else {
            items[7] = UiHelper.strings[18] + UiHelper.strings[89];
        }
        items[8] = UiHelper.strings[4];
        showMenu(MENU_SETTINGS, items, cursor);
        drawHeader(UiHelper.strings[26], UiHelper.strings[7], UiHelper.strings[8]);
        drawMenu();
    }
    /**
     * Auto-scroll preset menu, MENU_SPEEDS. The first three rows are the speedPresets, which step
     * by 100 up to 2000 when chosen.
     */
    private void showSpeedMenu(int cursor) {
        UiHelper.showLoading();
        String[] items = new String[4];
        for (int i = 0; i < 3; i++) {
            items[i] = new StringBuffer(UiHelper.strings[80]).append(i + 1).append(UiHelper.strings[81]).append(speedPresets[i]).toString();
        }
        items[3] = UiHelper.strings[4];
        showMenu(MENU_SPEEDS, items, cursor);
        drawHeader(UiHelper.strings[82], UiHelper.strings[7], UiHelper.strings[8]);
        drawMenu();
    }
    /**
     * Bookmark menu, MENU_BOOKMARKS. Rows 2 to 6 are slots 0 to 4, and a star marks slots that are
     * set. An offset of 0 counts as empty.
     */
    private void showBookmarks(boolean fromReading) {
        // Opened from reading mode, the menu needs its own frame and STATE_MENU. From the main menu
        // the frame is already there. fromMenu decides where Back goes.
        if (fromReading) {
            pager.cancelAndWait();
            screenState = STATE_MENU;
            scheduler.wake();
            drawFrame();
        }
        UiHelper.showLoading();
        fromMenu = !fromReading;
        String[] items = new String[9];
        items[0] = UiHelper.strings[19];
        items[1] = UiHelper.strings[20];
        for (int i = 0; i < 5; i++) {
            int markNum = i + 1;
            if (bookmarks[i] != 0) {
                items[i + 2] = new StringBuffer(UiHelper.strings[21]).append(markNum).append("*").toString();
            } else {
                items[i + 2] = UiHelper.strings[21] + markNum;
            }
        }
        items[7] = UiHelper.strings[22];
        items[8] = UiHelper.strings[4];
        showMenu(MENU_BOOKMARKS, items, 0);
        drawHeader(UiHelper.strings[23], UiHelper.strings[24], UiHelper.strings[25]);
        drawMenu();
    }
    /**
     * Row order matches the MENU_TEXT_FORMAT cases in run, which toggle each flag and set
     * menuDirty; row 5 shows the spacing number and row 7 is Back.
     */
    private void showTextFormatMenu() {
        UiHelper.showLoading();
        String[] items = new String[8];
        items[0] = UiHelper.appendSuffix(UiHelper.strings[36], joinLines);
        items[1] = UiHelper.appendSuffix(UiHelper.strings[37], trimSpaces);
        items[2] = UiHelper.appendSuffix(UiHelper.strings[38], joinHyphens);
        items[3] = UiHelper.appendSuffix(UiHelper.strings[39], hyphenate);
        items[4] = UiHelper.appendSuffix(UiHelper.strings[40], justify);
        items[5] = UiHelper.strings[41] + lineSpacing;
        items[6] = UiHelper.appendSuffix(UiHelper.strings[42], breakSentences);
        items[7] = UiHelper.strings[4];
        showMenu(MENU_TEXT_FORMAT, items, 0);
        drawHeader(UiHelper.strings[43], UiHelper.strings[7], UiHelper.strings[8]);
        drawMenu();
    }
    /**
     * Rows 0 to 4 match the MENU_LAYOUT cases in run; rows 2 and 3 share strings[46] and differ
     * only by the glyph added to it, and row 5 is Back.
     */
    private void showLayoutMenu() {
        UiHelper.showLoading();
        String[] items = new String[6];
        items[0] = UiHelper.appendSuffix(UiHelper.strings[44], showScrollBar);
        items[1] = UiHelper.buildStatusLabel();
        items[2] = UiHelper.appendSuffix(UiHelper.strings[46] + new String(ELLIPSIS_GLYPH), leftMargin);
        items[3] = UiHelper.appendSuffix(UiHelper.strings[46] + new String(DOWN_ARROW), topMargin);
        items[4] = UiHelper.appendSuffix(UiHelper.strings[47], invertColors);
        items[5] = UiHelper.strings[4];
        showMenu(MENU_LAYOUT, items, 0);
        drawHeader(UiHelper.strings[48], UiHelper.strings[7], UiHelper.strings[8]);
        drawMenu();
    }
    /**
     * Font menu, MENU_FONTS. Two toggles and a divider come first; font i is at row i + 3, then
     * Back at lastMenuIndex. The label is the file name without folder or extension.
     */
    private void showFontMenu() {
        UiHelper.showLoading();
        String[] items = new String[UiHelper.fontCount + 1 + 3];
        items[0] = UiHelper.appendSuffix(UiHelper.strings[99], upperCase != 0);
        items[1] = UiHelper.appendSuffix(UiHelper.strings[108], !transliterate);
        items[2] = "-----------";
        int selected = 0;
        for (int i = 0; i < UiHelper.fontCount; i++) {
            // The label runs from after the last backslash up to the first dot, so
            // FONTS\SANS12.FNT shows as SANS12.
            int dotPos = UiHelper.fontNames[i].indexOf(".", 0);
            if (dotPos < 0) {
                dotPos = UiHelper.fontNames[i].length();
            }
            int slashPos = UiHelper.fontNames[i].lastIndexOf('\\');
            if (slashPos < 0) {
                slashPos = 0;
            } else {
                slashPos++;
            }
            items[i + 3] = UiHelper.fontNames[i].substring(slashPos, dotPos);
            // The row of the current fontId is preselected; if no id matches, the cursor starts on
            // row 0.
            if (UiHelper.fontIds[i] == fontId) {
                selected = i + 3;
            }
        }
        items[UiHelper.fontCount + 3] = UiHelper.strings[4];
        lastMenuIndex = UiHelper.fontCount + 3;
        showMenu(MENU_FONTS, items, selected);
        drawHeader(UiHelper.strings[49], UiHelper.strings[7], UiHelper.strings[8]);
        drawMenu();
    }
    /**
     * The cursor starts at codePage, so the four code page rows map straight to codePage values 0
     * to 3.
     */
    private void showCodePageMenu() {
        UiHelper.showLoading();
        String[] items = new String[5];
        items[0] = UiHelper.strings[94];
        items[1] = UiHelper.strings[95];
        items[2] = UiHelper.strings[96];
        items[3] = UiHelper.strings[97];
        items[4] = UiHelper.strings[4];
        showMenu(MENU_CODE_PAGE, items, codePage);
        drawHeader(UiHelper.strings[27], UiHelper.strings[7], UiHelper.strings[8]);
        drawMenu();
    }
    /**
     * Replaces one row's text and redraws the list, so a toggled setting shows its new value
     * without rebuilding the menu.
     */
    private void setMenuItem(int index, String text) {
        UiHelper.drawCurrentItem();
        menuItems[index] = text;
        drawMenu();
    }
    /**
     * Applies menu changes before leaving the menus. A new font is built if font id, code page,
     * case, inversion or transliteration differ from the pager's font. That or menuDirty
     * reconfigures the pager and saves state, and options are saved every time. Returns false
     * after starting an open of the empty path when no book is open.
     */
    private boolean reloadBook() {
        UiHelper.showLoading();
        FontBase font = null;
        pageImage = null;
        pageGraphics = null;
        if (fontId != pager.font.fontId || pager.font.tableIndex != codePage ||
            pager.font.upperCase != upperCase || pager.font.inverted != invertColors || pager.font.transliterate != transliterate) {
            UiHelper.showMessage(UiHelper.strings[50]);
            pager.release();
            font = UiHelper.createFont(UiHelper.indexOfFontId(fontId), upperCase, codePage);
            menuDirty = true;
        }
        if (menuDirty) {
            try {
                // font is still null here when only layout options changed.
                pager.configure(font);
            } catch (Exception e) {}
            saveState();
        }
        saveOptions(false);
        if (currentBook == null) {
            openPath("");
            return false;
        }
        return true;
    }
    /**
     * Polled while a turn is in progress. A pending page key restarts the turn at step 0 in its
     * direction and raises repeatCount so fast presses jump further. Select or Back cancels it and
     * redraws from offset 0.
     */
    private void checkKeyState() {
        if (keyPending) {
            pager.cancel();
            stateStep = 0;
            keyPending = false;
            if (keyAction == CMD_DOWN) {
                screenState = STATE_NEXT_PAGE;
            }
            if (keyAction == CMD_UP) {
                screenState = STATE_PREV_PAGE;
            }
            repeatCount++;
        }
        if (keyAction == CMD_SELECT || keyAction == CMD_BACK) {
            UiHelper.showMessage(UiHelper.strings[115]);
            keyAction = CMD_NONE;
            pager.cancel();
            stateStep = 0;
            screenState = STATE_REDRAW;
            repeatCount = 0;
            repeatWindow = System.currentTimeMillis();
            // Cancelling stores the current end as the saved position, so jumpToFurthest can return
            // there.
            furthestOffset = pageEnd;
            pageOffset = 0;
            pageEnd = 0;
        }
    }
    /**
     * Worker loop: each pass waits up to REPEAT_MS or until woken, reads screenState under
     * stateLock and runs one short step of that state, leaving long work to the pager. Any
     * exception goes to showError, whose STATE_FATAL has no case here, so later passes do nothing.
     */
    public final void run() {
        while (!stopRequested) {
            scheduler.waitFor(REPEAT_MS);
            if (stopRequested) break;       // woken by destroy: draw nothing, a paint may wait in join
            try {
                int canvasState;
                synchronized (stateLock) {
                    canvasState = screenState;
                }
                // Leaving the reading states turns auto-scroll off, so a menu, download or search
                // never turns pages by itself.
                if(canvasState != STATE_READING && canvasState != STATE_NEXT_PAGE && canvasState != STATE_REDRAW && canvasState != STATE_PREV_PAGE) {
                    autoScrollSlot = 0;
                }
                switch (canvasState) {
                    case STATE_READING :
                        UiHelper.checkTimers();
                        // A message shown without a status bar is cleared by redrawing the page
                        // once autoReturnTime has passed.
                        if(autoReturnTime != 0 && autoReturnTime < System.currentTimeMillis()) {
                            screenState = STATE_REDRAW;
                            stateStep = 0;
                            scheduler.wake();
                            autoReturnTime = 0;
                            break;
                        }
                        if(autoScrollSlot != 0) {
                            // When the deadline passes, a page turn starts and the next deadline
                            // is set one full interval ahead.
                            if(autoScrollDeadline != 0 && autoScrollDeadline < System.currentTimeMillis()) {
                                screenState = STATE_NEXT_PAGE;
                                stateStep = 0;
                                scheduler.wake();
                                updateAutoScrollDeadline();
                                break;
                            }
                        }
                        // Refreshes the clock and progress bar about every STATUS_DELAY ms.
                        // statusMode 1 puts it at the top, 2 at the bottom.
                        if(nextStatusTime < System.currentTimeMillis() && statusMode != 0) {
                            if(statusMode == 1) {
                                synchronized (bufferImage) {
                                    drawStatusBar(bufferGraphics, directGraphics, 0);
                                }
                            } else {
                                synchronized (bufferImage) {
                                    drawStatusBar(bufferGraphics, directGraphics,
                                            screenHeight - barHeight);
                                }
                            }
                            repaint();
                        }
                        // Page keys go through the staged page handler; Up does nothing at offset
                        // 0 apart from restarting the auto-scroll interval.
                        switch (keyAction) {
                            case CMD_UP:
                                updateAutoScrollDeadline();
                                if (pageOffset > 0) {
                                    screenState = STATE_PREV_PAGE;
                                    stateStep = 0;
                                    scheduler.wake();
                                }
                                keyAction = CMD_NONE;
                                break;

                            case CMD_DOWN:
                                updateAutoScrollDeadline();
                                screenState = STATE_NEXT_PAGE;
                                stateStep = 0;
                                scheduler.wake();
                                keyAction = CMD_NONE;
                                break;

                            case CMD_SELECT:
                                menuDirty = false;
                                showMainMenu(0);
                                keyAction = CMD_NONE;
                                break;

                            case CMD_BACK:
                                menuDirty = false;
                                showBookmarks(true);
                                keyAction = CMD_NONE;
                                break;

                            case CMD_INFO:
                                screenState = STATE_INFO;
                                scheduler.wake();
                                keyAction = CMD_NONE;
                                break;

                            case CMD_GOTO:
                                showBookmarks(true);
                                keyAction = CMD_NONE;
                                // The go-to form is prefilled with the current page number,
                                // counting PAGE_SIZE-byte pages from 1; a pageEnd of 3.5 page
                                // sizes gives page 4.
                                UiHelper.showInputForm(UiHelper.strings[55], TextField.NUMERIC, String.valueOf(pageEnd / UiHelper.PAGE_SIZE + 1),
                                    (byte) 0);
                                break;

                            default:
                                break;
                        }
                        break;

                    // Page handler: step 0 moves the offsets for fast repeats, step 1 asks the
                    // pager for the page once it is idle, and step 2 waits for it, shows it and
                    // requests the next one in the same direction.
                    case STATE_NEXT_PAGE:
                    case STATE_PREV_PAGE:
                    case STATE_REDRAW:
                        boolean firstOnStep;
                        autoReturnTime = 0;
                        lastActivity = System.currentTimeMillis();
                        switch (stateStep) {
                            case 0:
                                keyPending = false;
                                stepStart = System.currentTimeMillis();
                                // The jump is (repeatCount + 2) / 3 pages: repeatCount 0 gives no
                                // jump and the pager just lays out the neighbour, 1 gives one
                                // PAGE_SIZE, and 4 gives two.
                                int pageStep = (repeatCount + 2) / 3 * UiHelper.PAGE_SIZE;
                                switch (screenState) {
                                    case STATE_NEXT_PAGE:
                                        pageOffset += pageStep;
                                        pageEnd += pageStep;
                                        // Both offsets are clamped to the book size, so a long
                                        // jump stops at the end.
                                        if (pageEnd > currentBook.size) {
                                            pageEnd = currentBook.size;
                                        }
                                        if (pageOffset > currentBook.size) {
                                            pageOffset = currentBook.size;
                                        }
                                        if (repeatCount != 0) {
                                            // During fast repeats a page number message replaces
                                            // the loading message, and firstPass is cleared so
                                            // step 1 does not cover it.
                                            UiHelper.showMessage(new StringBuffer(UiHelper.strings[57]).append(pageOffset / UiHelper.PAGE_SIZE + 1).toString());
                                            firstPass = false;
                                        }
                                        break;

                                    case STATE_PREV_PAGE:
                                        pageOffset -= pageStep;
                                        pageEnd -= pageStep;
                                        if (pageOffset < 0) {
                                            pageOffset = 0;
                                        }
                                        if (pageEnd < 0) {
                                            pageEnd = 0;
                                        }
                                        if (repeatCount != 0) {
                                            UiHelper.showMessage(new StringBuffer(UiHelper.strings[57]).append(pageEnd / UiHelper.PAGE_SIZE + 1).toString());
                                            firstPass = false;
                                        }
                                        break;

                                    default:
                                        break;

                                }
                                // Falls through to step 1 in the same pass.
                                stateStep = 1;
                                if (!pager.isIdle()) {
                                    pager.cancel();
                                }

                            case 1:
                                // The loading message shows only on the first poll of a turn, and
                                // only when a request was actually made.
                                firstOnStep = firstPass;
                                if (pager.isIdle()) {
                                    stateStep = 2;
                                    scheduler.wake();
                                    boolean requested = false;
                                    switch (screenState) {
                                        case STATE_NEXT_PAGE:
                                            // requestNext is given pageEnd and requestPrevious
                                            // pageOffset, the edge of the shown page in each
                                            // direction.
                                            requested = pager.requestNext(pageEnd);
                                            break;

                                        case STATE_PREV_PAGE:
                                            requested = pager.requestPrevious(pageOffset);
                                            break;

                                        case STATE_REDRAW:
                                            // A redraw lays out from pageOffset itself, so pageEnd
                                            // is moved back to it first.
                                            pageEnd = pageOffset;
                                            requested = pager.requestNext(pageOffset);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (!requested) {
                                        firstOnStep = false;
                                    }
                                } else {
                                    // While the pager is still busy, a new key may restart or
                                    // cancel the turn.
                                    checkKeyState();
                                }
                                if (firstOnStep) {
                                    UiHelper.showMessage(UiHelper.strings[57]);
                                }
                                firstPass = false;
                                break;

                            case 2:
                                if (pager.isIdle()) {
                                    // The pager's current slot holds the finished page; its bounds
                                    // become the shown page.
                                    pageOffset = pager.pageStarts[pager.currentSlot];
                                    pageEnd = pager.pageEnds[pager.currentSlot];
                                    // The status bar is drawn into the slot image before it is
                                    // copied, so it appears in the same frame as the page.
                                    if(statusMode != 0) {
                                        pager.graphicsContexts[pager.currentSlot].setClip(0, 0,
                                            screenWidth, screenHeight);
                                        if(statusMode == 1) {
                                            drawStatusBar(pager.graphicsContexts[pager.currentSlot],
                                                pager.directGraphics[pager.currentSlot], 0);
                                        } else {
                                            drawStatusBar(pager.graphicsContexts[pager.currentSlot],
                                                pager.directGraphics[pager.currentSlot],
                                                screenHeight - barHeight);
                                        }
                                    }
                                    blit(0, 0, pager.images[pager.currentSlot]);
                                    // The position is saved after every shown page, which also
                                    // moves furthestOffset forward.
                                    saveProgress();
                                    switch (screenState) {
                                        case STATE_NEXT_PAGE:
                                        case STATE_REDRAW:
                                            // A further request in the same direction starts at
                                            // once, forward after a redraw; its result is not
                                            // awaited here.
                                            pager.requestNext(pageEnd);
                                            break;

                                        case STATE_PREV_PAGE:
                                            pager.requestPrevious(pageOffset);
                                            break;

                                        default:
                                            break;
                                    }
                                    screenState = STATE_READING;
                                    keyAction = CMD_NONE;
                                    scheduler.wake();
                                    firstPass = true;
                                    // The time spent turning is added back to the deadline: a 300
                                    // ms turn moves the next automatic turn 300 ms later.
                                    autoScrollDeadline += System.currentTimeMillis() - stepStart;
                                    break;
                                }
                                // A progress of -1 means there is none to show.
                                int progress = currentBook.getProgress();
                                if (progress >= 0) {
                                    UiHelper.drawProgress(progress, -1, 0);
                                }
                                checkKeyState();
                                break;

                            default:
                                break;
                        }
                        break;

                    // Menu keys: Up and Down move with wrap-around, Select and 5 act on row
                    // scrollOffset + cursorIndex, Back goes up one level, and 1 asks to delete a
                    // file.
                    case STATE_MENU:
                        UiHelper.checkTimers();
                        switch (keyAction) {
                            case CMD_UP:
                                // In the file list the name marquee restarts from 0 on every move.
                                if (stateStep == MENU_FILES) {
                                    marqueeOffset = 0;
                                    UiHelper.drawItemList(true);
                                }
                                if (cursorIndex > 0) {
                                    moveCursor(cursorIndex - 1);
                                } else if (scrollOffset > 0) {
                                    scrollOffset--;
                                    int step = 0;
                                    while (step < visibleRows - 1 && scrollOffset > 0) {
                                        scrollOffset--;
                                        cursorIndex++;
                                        step++;
                                    }
                                    drawMenu();
                                } else {
                                    // At the first item Up wraps to the last: 12 items in 5 rows
                                    // give scrollOffset 7 and cursorIndex 4, item 11.
                                    scrollOffset = menuItems.length - visibleRows;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                    }
                                    cursorIndex = visibleRows - 1;
                                    if (cursorIndex > menuItems.length - 1) {
                                        cursorIndex = menuItems.length - 1;
                                    }
                                    drawMenu();
                                }
                                keyAction = CMD_NONE;
                                break;

                            case CMD_DOWN:
                                if (stateStep == MENU_FILES) {
                                    marqueeOffset = 0;
                                    UiHelper.drawItemList(true);
                                }
                                // Inside the window Down moves one row, and from the last item it
                                // wraps to row 0.
                                if (cursorIndex < visibleRows - 1) {
                                    if (cursorIndex + scrollOffset < menuItems.length - 1) {
                                        moveCursor(cursorIndex + 1);
                                    } else {
                                        scrollOffset = 0;
                                        cursorIndex = 0;
                                        drawMenu();
                                    }
                                } else if (scrollOffset + cursorIndex < menuItems.length - 1) {
                                    scrollOffset++;
                                    int step = 0;
                                    while (step < visibleRows - 1 && scrollOffset < menuItems.length - visibleRows) {
                                        scrollOffset++;
                                        cursorIndex--;
                                        step++;
                                    }
                                    drawMenu();
                                } else {
                                    scrollOffset = 0;
                                    cursorIndex = 0;
                                    drawMenu();
                                }
                                keyAction = CMD_NONE;
                                break;

                            case CMD_SELECT:
                            // Key 5 acts like Select in every menu.
                            case CMD_INFO:
                                switch (stateStep) {
                                    case MENU_MAIN:
                                        // Rows match showMainMenu: files, settings, bookmarks,
                                        // help, back to the book and exit.
                                        switch (scrollOffset + cursorIndex) {
                                            case 0:
                                                showFileBrowser();
                                                break;

                                            case 1:
                                                showSettingsMenu(0);
                                                break;

                                            case 2:
                                                showBookmarks(false);
                                                break;

                                            case 3:
                                                // The help text opens after any pending setting
                                                // changes are applied.
                                                reloadBook();
                                                openPath(UiHelper.RM_HELP_PATH);
                                                break;

                                            case 4:
                                                // Returns to the book and redraws from the stored
                                                // pageOffset, or opens the no-file text when no book
                                                // is open.
                                                if (reloadBook()) {
                                                    screenState = STATE_REDRAW;
                                                    stateStep = 0;
                                                    scheduler.wake();
                                                }
                                                break;

                                            case 5:
                                                requestExit();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;

                                    case MENU_FILES:
                                        // Rows 0 to 2 open the forms for wipe, download and online
                                        // search (modes 6, 2 and 5); row 3 is the divider and does
                                        // nothing.
                                        if (scrollOffset + cursorIndex == 0) {
                                            UiHelper.showInputForm(UiHelper.strings[110], TextField.URL,
                                                    UiHelper.strings[111], (byte) 6);
                                        } else if (scrollOffset + cursorIndex == 1) {
                                            UiHelper.showInputForm(UiHelper.strings[54], TextField.URL, "", (byte) 2);
                                        } else if (scrollOffset + cursorIndex == 2) {
                                            UiHelper.showInputForm("Search for book:", TextField.URL, "", (byte) 5);
                                        } else if (scrollOffset + cursorIndex >= 4) {
                                            int idx = scrollOffset + cursorIndex - 4;
                                            // In an archive, "\.." leaves it and returns to the
                                            // list with the archive preselected through
                                            // selectedFolderName; other entries open as
                                            // zipfile:archive,member.
                                            if (ZipArchive.isContainer(UiHelper.rootPath)) {
                                                if (UiHelper.fileNames[idx].equals("\\..")) {
                                                    selectedFolderName = UiHelper.rootPath.toUpperCase();
                                                    UiHelper.rootPath = ".";
                                                    showFileBrowser();
                                                } else {
                                                    reloadBook();
                                                    openPath("zipfile:" + UiHelper.rootPath + "," +
                                                            UiHelper.fileNames[idx]);
                                                }
                                            } else if (ZipArchive.isContainer(UiHelper.fileNames[idx])) {
                                                UiHelper.rootPath = UiHelper.fileNames[idx];
                                                showFileBrowser();
                                            } else {
                                                reloadBook();
                                                openPath(UiHelper.fileNames[idx]);
                                            }
                                        }
                                        break;

                                    case MENU_SETTINGS:
                                        switch (scrollOffset + cursorIndex) {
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
                                                // The backlight change takes effect at once and is
                                                // saved with the options when the menus close.
                                                backlightOn = !backlightOn;
                                                setMenuItem(5, UiHelper.appendSuffix(UiHelper.strings[16], backlightOn));
                                                UiHelper.setBacklight(backlightOn);
                                                break;

                                            case 6:
                                                // Steps by 5 up to 20, then back to 0, which the
                                                // label shows as off.
                                                autoOffMinutes = (byte)(autoOffMinutes + 5);
                                                if(autoOffMinutes > 20) {
                                                    autoOffMinutes = 0;
                                                }
                                                if(autoOffMinutes != 0) {
                                                    setMenuItem(6, UiHelper.strings[17] + autoOffMinutes);
                                                } else {
                                                    setMenuItem(6, UiHelper.strings[17] + UiHelper.strings[89]);
                                                }
                                                break;

                                            case 7:
                                                // The reminder clock restarts so the new interval
                                                // counts from now.
                                                lastReminderTime = System.currentTimeMillis();
                                                // Steps by 10 up to 60, then back to 0.
                                                reminderMinutes = (byte)(reminderMinutes + 10);
                                                if(reminderMinutes > 60) {
                                                    reminderMinutes = 0;
                                                }
                                                if(reminderMinutes != 0) {
                                                    setMenuItem(7, UiHelper.strings[18] + reminderMinutes);
                                                } else {
                                                    setMenuItem(7, UiHelper.strings[18] + UiHelper.strings[89]);
                                                }
                                                break;

                                            case 8:
                                                showMainMenu(1);
                                                break;

                                            default:
                                                break;

                                        }
                                        break;

                                    case MENU_BOOKMARKS:
                                        switch (scrollOffset + cursorIndex) {
                                            case 0:
                                                UiHelper.showInputForm(UiHelper.strings[55], TextField.NUMERIC,
                                                    String.valueOf(pageEnd / UiHelper.PAGE_SIZE + 1), (byte) 0);
                                                break;

                                            case 1:
                                                UiHelper.showInputForm(UiHelper.strings[56], TextField.URL, searchText,
                                                    (byte) 4);
                                                break;

                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                                storeBookmark(scrollOffset + cursorIndex - 2);
                                                if (reloadBook()) {
                                                    screenState = STATE_REDRAW;
                                                    stateStep = 0;
                                                    scheduler.wake();
                                                }
                                                break;

                                            case 7:
                                                jumpToFurthest();
                                                break;

                                            case 8:
                                                showMainMenu(2);
                                                break;

                                            default:
                                                break;

                                        }
                                        break;

                                    case MENU_FONTS:
                                        switch (scrollOffset + cursorIndex) {
                                            case 0:
                                                // upperCase toggles between 0 and 1 and is stored as
                                                // a byte in options.dat.
                                                if (upperCase != 0) {
                                                    upperCase = 0;
                                                } else {
                                                    upperCase = 1;
                                                }
                                                setMenuItem(0, UiHelper.appendSuffix(UiHelper.strings[99], upperCase != 0));
                                                menuDirty = true;
                                                break;

                                            case 1:
                                                transliterate = !transliterate;
                                                // The label shows the opposite of transliterate, as
                                                // showFontMenu does.
                                                setMenuItem(1, UiHelper.appendSuffix(UiHelper.strings[108], !transliterate));
                                                menuDirty = true;
                                                break;

                                            // Row 2 is the divider.
                                            case 2:
                                                break;

                                            default:
                                                // Both Back and a font row return to the settings
                                                // menu; only a font row changes fontId, which
                                                // reloadBook later compares with the pager's font.
                                                if (scrollOffset + cursorIndex == lastMenuIndex) {
                                                    showSettingsMenu(0);
                                                } else {
                                                    // Rows from 3 map to fontIds[row - 3].
                                                    fontId = UiHelper.fontIds[(scrollOffset + cursorIndex) - 3];
                                                    showSettingsMenu(0);
                                                }
                                                break;

                                        }
                                        break;

                                    case MENU_TEXT_FORMAT:
                                        switch (scrollOffset + cursorIndex) {
                                            case 0:
                                                joinLines = !joinLines;
                                                setMenuItem(0, UiHelper.appendSuffix(UiHelper.strings[36], joinLines));
                                                menuDirty = true;
                                                break;

                                            case 1:
                                                trimSpaces = !trimSpaces;
                                                setMenuItem(1, UiHelper.appendSuffix(UiHelper.strings[37], trimSpaces));
                                                menuDirty = true;
                                                break;

                                            case 2:
                                                joinHyphens = !joinHyphens;
                                                setMenuItem(2, UiHelper.appendSuffix(UiHelper.strings[38], joinHyphens));
                                                menuDirty = true;
                                                break;

                                            case 3:
                                                hyphenate = !hyphenate;
                                                setMenuItem(3, UiHelper.appendSuffix(UiHelper.strings[39], hyphenate));
                                                menuDirty = true;
                                                break;

                                            case 4:
                                                justify = !justify;
                                                setMenuItem(4, UiHelper.appendSuffix(UiHelper.strings[40], justify));
                                                menuDirty = true;
                                                break;

                                            case 5:
                                                // Spacing cycles -2 to 3: 3 + 1 wraps to -2.
                                                lineSpacing = (byte) (lineSpacing + 1);
                                                if (lineSpacing > 3) {
                                                    lineSpacing = -2;
                                                }
                                                setMenuItem(5, UiHelper.strings[41] + lineSpacing);
                                                menuDirty = true;
                                                break;

                                            case 6:
                                                breakSentences = !breakSentences;
                                                setMenuItem(6, UiHelper.appendSuffix(UiHelper.strings[42], breakSentences));
                                                menuDirty = true;
                                                break;

                                            case 7:
                                                showSettingsMenu(1);
                                                break;

                                            default:
                                                break;

                                        }
                                        break;

                                    case MENU_LAYOUT:
                                        switch (scrollOffset + cursorIndex) {
                                            case 0:
                                                showScrollBar = !showScrollBar;
                                                setMenuItem(0, UiHelper.appendSuffix(UiHelper.strings[44], showScrollBar));
                                                menuDirty = true;
                                                break;

                                            case 1:
                                                // statusMode cycles 0 off, 1 top bar, 2 bottom bar.
                                                statusMode = (byte) (statusMode + 1);
                                                if (statusMode > 2) {
                                                    statusMode = 0;
                                                }
                                                setMenuItem(1, UiHelper.buildStatusLabel());
                                                menuDirty = true;
                                                break;

                                            case 2:
                                                leftMargin = !leftMargin;
                                                setMenuItem(2, UiHelper.appendSuffix(UiHelper.strings[46] + new String(ELLIPSIS_GLYPH), leftMargin));
                                                menuDirty = true;
                                                break;

                                            case 3:
                                                topMargin = !topMargin;
                                                setMenuItem(3, UiHelper.appendSuffix(UiHelper.strings[46] + new String(DOWN_ARROW), topMargin));
                                                menuDirty = true;
                                                break;

                                            case 4:
                                                invertColors = !invertColors;
                                                setMenuItem(4, UiHelper.appendSuffix(UiHelper.strings[47], invertColors));
                                                menuDirty = true;
                                                break;

                                            case 5:
                                                showSettingsMenu(2);
                                                break;

                                            default:
                                                break;

                                        }
                                        break;

                                    case MENU_CODE_PAGE:
                                        // Rows 0 to 3 set the code page; row 4 is Back, and both
                                        // return to the settings menu on its code page row.
                                        if (scrollOffset + cursorIndex < 4) {
                                            // The first four rows set codePage 0 to 3.
                                            codePage = (byte) (scrollOffset + cursorIndex);
                                            menuDirty = true;
                                            showSettingsMenu(3);
                                        } else {
                                            showSettingsMenu(3);
                                        }
                                        break;

                                    case MENU_SPEEDS:
                                        int presetIdx = scrollOffset + cursorIndex;
                                        if (presetIdx < 3) {
                                            // Each press raises the preset by 100, and past 2000
                                            // it wraps to 100: 1900, 2000, 100.
                                            speedPresets[presetIdx] += 100;
                                            if (speedPresets[presetIdx] > 2000) {
                                                speedPresets[presetIdx] = 100;
                                            }
                                            setMenuItem(presetIdx,
                                              new StringBuffer(UiHelper.strings[80]).append(presetIdx + 1).append(UiHelper.strings[81]).append(speedPresets[presetIdx]).toString());
                                        } else {
                                            showSettingsMenu(4);
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case CMD_BACK:
                                // Back returns one level up; from the main menu it goes back to
                                // the book.
                                switch (stateStep) {
                                    case MENU_MAIN:
                                        if (reloadBook()) {
                                            screenState = STATE_REDRAW;
                                            stateStep = 0;
                                            scheduler.wake();
                                        }
                                        break;

                                    case MENU_FILES:
                                        showMainMenu(0);
                                        break;

                                    case MENU_SETTINGS:
                                        showMainMenu(1);
                                        break;

                                    case MENU_BOOKMARKS:
                                        // Back on a slot row jumps to that bookmark and on row 7
                                        // to the furthest point; on any other row, or with
                                        // toggleFlag set, it leaves the menu.
                                        if (toggleFlag) {
                                            leaveBookmarkMenu();
                                        } else if (scrollOffset + cursorIndex >= 2 && scrollOffset + cursorIndex <= 6) {
                                            if (reloadBook()) {
                                                restoreBookmark(scrollOffset + cursorIndex - 2);
                                            }
                                        } else if (scrollOffset + cursorIndex == 7) {
                                            if (reloadBook()) {
                                                jumpToFurthest();
                                            }
                                        } else {
                                            leaveBookmarkMenu();
                                        }
                                        break;

                                    case MENU_FONTS:
                                        showSettingsMenu(0);
                                        break;

                                    case MENU_TEXT_FORMAT:
                                        showSettingsMenu(1);
                                        break;

                                    case MENU_LAYOUT:
                                        showSettingsMenu(2);
                                        break;

                                    case MENU_CODE_PAGE:
                                        showSettingsMenu(3);
                                        break;

                                    case MENU_SPEEDS:
                                        showSettingsMenu(4);
                                        break;
                                    default:
                                        break;

                                }
                                break;

                            case CMD_DELETE:
                                // Only file rows, index 4 and up, can be deleted, and never inside
                                // an archive; the confirmation form comes back through handleInput
                                // mode 7.
                                int fileIdx = (scrollOffset + cursorIndex) - 4;
                                if (stateStep == MENU_FILES) {
                                    if (fileIdx < 0) {
                                        break;
                                    } else if (ZipArchive.isContainer(UiHelper.rootPath)) {
                                        break;
                                    }
                                    UiHelper.showInputForm(UiHelper.strings[112], TextField.URL,
                                            new StringBuffer(UiHelper.strings[113]).append(UiHelper.fileNames[fileIdx]).append(UiHelper.strings[114]).toString(),
                                            (byte) 7);
                                }
                                keyAction = CMD_NONE;
                                break;

                            default:
                                break;

                        }
                        // keyAction is cleared after each menu pass whatever the key was.
                        keyAction = CMD_NONE;
                        if (stateStep == MENU_FILES) {
                            UiHelper.drawItemList(false);
                        }
                        Thread.yield();
                        break;

                    case STATE_INIT:
                        // Runs once, on the first pass: picks the UI font and the list and panel
                        // widths, sizes the menu, loads options and builds the pager, then falls
                        // into STATE_OPEN.
                        if (wideScreen) {
                            fontRenderer = new BitmapFont("resource:res/" + UiHelper.strings[86] + ".fnt",
                                    (byte) 0, false, (byte) 0, false);
                            // A 176-pixel-wide screen gives listWidth 131 and panelWidth 39; a
                            // narrower screen gives up 38 pixels to a 32-pixel panel.
                            listWidth = screenWidth - 38 - 7;
                            panelWidth = 39;
                        } else {
                            fontRenderer = new BitmapFont("resource:res/" + UiHelper.strings[84] + ".fnt",
                                    (byte) 0, false, (byte) 0, false);
                            listWidth = screenWidth - 38;
                            panelWidth = 32;
                        }
                        // Rows fit between the header and the frame bottom: height 208 with
                        // lineHeight 10 gives (208 - 11 - 10) / 11 = 17 rows.
                        visibleRows = (screenHeight - 11 - fontRenderer.lineHeight) / (fontRenderer.lineHeight + 1);
                        UiHelper.gcIfLowMemory();
                        UiHelper.setupFonts(fontRenderer);

                        // If the last session stopped while opening a book, the help text opens
                        // instead.
                        if(loadOptions()) {
                            currentPath = UiHelper.RM_HELP_PATH;
                        }
                        // After a crash, the book font goes back to the small system font and the
                        // path is cleared, so the no-file text opens.
                        if (firstRun) {
                            fontId = UiHelper.FONT_SYSTEM_SMALL;
                            currentPath = "";
                        }
                        UiHelper.gcIfLowMemory();
                        pager = new TextPager(screenWidth, screenHeight);
                        screenState = STATE_OPEN;
                        stateStep = 0;
                        scheduler.wake();
                        // falls through: start loading the book right away

                    case STATE_OPEN:
                        // Step 0 opens the book and its index and configures the pager; step 1
                        // waits for any index sync, then shows the page.
                        switch (stateStep) {
                            case 0:
                                // While the splash is still up, no loading message is drawn over
                                // it.
                                if (splashTime == 0) {
                                    UiHelper.showMessage(UiHelper.strings[51]);
                                }
                                UiHelper.gcIfLowMemory();
                                searchText = "";
                                // A path that names no jar resource, archive member or stored
                                // record falls back to the no-file text.
                                if (!JarSource.isJarPath(currentPath) &&
                                        !ZipArchive.isZipPath(currentPath) &&
                                        !RecordStoreFile.exists(currentPath)) {
                                    currentPath = UiHelper.NO_FILE_PATH;
                                }
                                // Options are saved with the opening flag set; if this open never
                                // finishes, the next loadOptions sees the flag and opens help
                                // instead. Step 1 saves again with the flag cleared.
                                saveOptions(true);
                                currentBook = null;
                                stateSource = null;
                                UiHelper.gcIfLowMemory();
                                try {
                                    currentBook = DataSource.open(currentPath);
                                } catch (Exception e) {
                                    currentPath = UiHelper.NO_FILE_PATH;
                                    currentBook = DataSource.open(currentPath);
                                }
                                // With no room for a new index file the book opens without one.
                                try {
                                    stateSource = RecordStoreFile.openFile(DataSource.toIndexName(currentPath));
                                } catch (Exception e) {
                                }
                                // Opening an archive member makes its archive the file list root.
                                if (ZipArchive.isZipPath(currentPath)) {
                                    UiHelper.rootPath = ZipArchive.archivePath(currentPath);
                                }
                                loadState();
                                UiHelper.gcIfLowMemory();
                                pager.configure(UiHelper.createFont(
                                        UiHelper.indexOfFontId(fontId), upperCase, codePage));
                                // Books that need an index get a background sync in the pager;
                                // step 1 waits for it.
                                if(currentBook.needsIndex()) {
                                    pager.startSync();
                                }
                                // Falls through to step 1 in the same pass.
                                stateStep = 1;

                            case 1:
                                // Once idle, the open is complete: the page is drawn through
                                // STATE_REDRAW from the loaded pageOffset.
                                if (pager.isIdle()) {
                                    saveOptions(false);
                                    bookOpened = true;
                                    screenState = STATE_REDRAW;
                                    stateStep = 0;
                                    scheduler.wake();
                                    if(splashTime != 0) {
                                        while (System.currentTimeMillis() - splashTime < 2000) {
                                            /* keep the splash screen for at least two seconds */
                                        }
                                        splashTime = 0;
                                    }
                                    break;
                                }
                                UiHelper.showMessage(UiHelper.strings[116]);
                                int progress = currentBook.getProgress();
                                if (progress >= 0) {
                                    UiHelper.drawProgress(progress, -1, 0);
                                }
                                // Select or Back during the open cancels it and opens the empty
                                // path, which ends at the no-file text.
                                if (keyAction == CMD_SELECT || keyAction == CMD_BACK) {
                                    UiHelper.showMessage(UiHelper.strings[115]);
                                    pager.cancelAndWait();
                                    openPath("");
                                    keyAction = CMD_NONE;
                                }

                            default:
                                break;
                        }
                        break;

                    case STATE_DOWNLOAD:
                        // The screen is repainted on each pass while downloading.
                        repaint();
                        serviceRepaints();
                        lastActivity = System.currentTimeMillis();

                        switch (stateStep) {
                            // Step 0 closes the book, deletes the old target record and, if asked,
                            // search.txt, checks free space and starts the pager's download into a
                            // freshly opened record; step 1 waits and branches on
                            // HttpDownloader.status.
                            case 0:
                                pager.cancelAndWait();
                                if (currentBook != null) {
                                    currentBook.close();
                                    currentBook = null;
                                }
                                if (stateSource != null) {
                                    stateSource.close();
                                    stateSource = null;
                                }
                                RecordStoreFile.delete(pendingFileName, true);
                                if (pendingDeleteSearch) {
                                    RecordStoreFile.delete("search.txt", true);
                                }

                                // Below 5000 bytes free, the no-space text opens instead of the
                                // download.
                                if(RecordStoreFile.probeFreeSpace() < 5000) {
                                    reloadBook();
                                    openPath(UiHelper.NO_SPACE_PATH);
                                    break;
                                }

                                try {
                                    // Failing to open the target record opens the cannot-save text
                                    // instead.
                                    pager.startLoad(pendingUrl, RecordStoreFile.openFile(pendingFileName),
                                            pendingRaw);
                                    stateStep = 1;
                                    lastProgress = 255;
                                } catch (Exception e) {
                                    reloadBook();
                                    openPath("resource:res/cantsave.txt");
                                }
                                break;

                            case 1:
                                // The download is over once the pager is idle, whether it
                                // finished, failed or was cancelled.
                                if (pager.isIdle()) {
                                    switch (HttpDownloader.status) {
                                        case HttpDownloader.STATUS_OK:
                                            // A downloaded archive becomes the file list root
                                            // instead of opening as a book.
                                            if (ZipArchive.isContainer(pendingFileName)) {
                                                selectedFolderName = "";
                                                UiHelper.rootPath = pendingFileName;
                                                screenState = STATE_MENU;
                                                showFileBrowser();
                                            } else {
                                                reloadBook();
                                                openPath(pendingFileName);
                                            }
                                            break;

                                        case HttpDownloader.STATUS_NO_SPACE:
                                            reloadBook();
                                            openPath(UiHelper.NO_SPACE_PATH);
                                            break;

                                        case HttpDownloader.STATUS_FAILED:
                                            reloadBook();
                                            openPath("resource:res/bderror.txt");
                                            break;
                                        default:
                                            break;

                                    }
                                    break;
                                }
                                // The message and progress are redrawn only when the progress
                                // changes.
                                if (lastProgress != TextPager.progress) {
                                    int msgIdx;
                                    // The message is strings[102] at zero progress, strings[103]
                                    // while TextPager.skipping, otherwise strings[58].
                                    if (TextPager.progress == 0) {
                                        msgIdx = 102;
                                    } else if (TextPager.skipping) {
                                        msgIdx = 103;
                                    } else {
                                        msgIdx = 58;
                                    }
                                    UiHelper.showMessage(UiHelper.strings[msgIdx]);
                                    UiHelper.drawProgress(TextPager.progress, TextPager.loadedKb,
                                            TextPager.totalKb);
                                    lastProgress = TextPager.progress;
                                }
                                // Select or Back cancels the download; the next pass finds the
                                // pager idle and acts on the status it left.
                                if (keyAction == CMD_SELECT || keyAction == CMD_BACK) {
                                    UiHelper.showMessage(UiHelper.strings[115]);
                                    pager.cancelAndWait();
                                    keyAction = CMD_NONE;
                                }

                            default:
                                break;
                        }
                        break;

                    case STATE_INFO:
                        // Any key leaves the info screen by redrawing the page; until then it is
                        // redrawn each pass.
                        if (keyAction != CMD_NONE) {
                            keyAction = CMD_NONE;
                            screenState = STATE_REDRAW;
                            stateStep = 0;
                            scheduler.wake();
                            break;
                        }
                        UiHelper.drawInfoScreen();
                        UiHelper.checkTimers();
                        break;

                    case STATE_SEARCH:
                        lastActivity = System.currentTimeMillis();
                        // Step 0 shows the searching message; step 1 polls the search that the key
                        // 4 handler or STATE_FIND started.
                        switch (stateStep) {
                            case 0:
                                UiHelper.showMessage(UiHelper.strings[59]);
                                stateStep = 1;
                                lastProgress = 255;
                                break;

                            case 1:
                                if (pager.isIdle()) {
                                    // A negative searchStart means no match: searchIndex resets so
                                    // the next search starts over, and the page is redrawn after a
                                    // one-second message.
                                    if (pager.searchStart < 0) {
                                        searchIndex = 0;
                                        UiHelper.showMessage(UiHelper.strings[60]);
                                        UiHelper.sleepMs(1000);
                                        screenState = STATE_REDRAW;
                                        stateStep = 0;
                                        scheduler.wake();
                                        break;
                                    }
                                    // A match becomes both the new search position and the page
                                    // offset, and the redraw lays out the page from it.
                                    searchIndex = pager.searchStart;
                                    pageOffset = pager.searchStart;
                                    screenState = STATE_REDRAW;
                                    stateStep = 0;
                                    scheduler.wake();
                                    break;
                                }
                                if (lastProgress != TextPager.progress) {
                                    UiHelper.drawProgress(TextPager.progress, -1, 0);
                                    lastProgress = TextPager.progress;
                                }
                                // Each poll adds a REPEAT_MS pause on top of the worker's wait.
                                UiHelper.sleepMs(REPEAT_MS);
                                // Select or Back stops the search and redraws the page it started
                                // from.
                                if (keyAction == CMD_SELECT || keyAction == CMD_BACK) {
                                    pager.cancelAndWait();
                                    screenState = STATE_REDRAW;
                                    stateStep = 0;
                                    scheduler.wake();
                                    keyAction = CMD_NONE;
                                }

                            default:
                                break;
                        }
                        break;

                    case STATE_DELETE:
                        // fileIdx is worked out from the cursor the same way the CMD_DELETE case
                        // did.
                        int fileIdx = (scrollOffset + cursorIndex) - 4;
                        serviceRepaints();
                        UiHelper.sleepMs(100);
                        UiHelper.showMessage(UiHelper.strings[52]);
                        System.out.println("CurrentFileName" + currentPath);
                        System.out.println("Common.FileList[index]" + UiHelper.fileNames[fileIdx]);
                        // If the file is the open book, or the archive holding it, the book and
                        // its index are closed before the record is deleted.
                        if (currentPath.toUpperCase().endsWith(UiHelper.fileNames[fileIdx])
                                || (ZipArchive.isZipPath(currentPath) && currentPath.toUpperCase().
                                indexOf(UiHelper.fileNames[fileIdx]) > 0)) {
                            System.out.println("Possibly deleting curent file, closing...");
                            pager.cancelAndWait();
                            if (currentBook != null) {
                                currentBook.close();
                                if (stateSource != null) stateSource.close();
                                currentBook = null;
                                stateSource = null;
                            }
                            UiHelper.gcIfLowMemory();
                        }
                        // The list is then rebuilt and shown again in STATE_MENU.
                        RecordStoreFile.delete(UiHelper.fileNames[fileIdx], true);
                        UiHelper.refreshFileList();
                        screenState = STATE_MENU;
                        showFileBrowser();
                        break;

                    case STATE_GOTO:
                        // Entered from the go-to form after pageOffset was changed; reloadBook
                        // applies pending settings before the redraw.
                        if (reloadBook()) {
                            screenState = STATE_REDRAW;
                            stateStep = 0;
                            scheduler.wake();
                        }
                        break;

                    case STATE_FIND:
                        // Entered from the search form; the search starts only after reloadBook
                        // has applied pending settings.
                        if (reloadBook()) {
                            screenState = STATE_SEARCH;
                            stateStep = 0;
                            scheduler.wake();
                            pager.startSearch(searchText, searchIndex);
                        }
                        break;
                    default:
                        break;

                }
            } catch (Exception e) {
                showError(e.toString() + "\n" + e.getMessage());
            }
        }
    }
    /**
     * State record layout: magic byte, page offset, furthestOffset, codePage byte, then the five
     * bookmark offsets, each as an int.
     */
    private void saveState() {
        if (stateSource == null) {
            return;
        }
        synchronized (stateSource) {
            try {
                stateSource.seek(0);
                stateSource.writeByte(STATE_MAGIC);
                stateSource.writeIntLE(pageOffset);
                stateSource.writeIntLE(furthestOffset);
                stateSource.writeByte(codePage);
                stateSource.writeIntLE(bookmarks[0]);
                stateSource.writeIntLE(bookmarks[1]);
                stateSource.writeIntLE(bookmarks[2]);
                stateSource.writeIntLE(bookmarks[3]);
                stateSource.writeIntLE(bookmarks[4]);
            } catch (Exception e) {
            }
        }

    }
    private void loadState() {
        // Bookmarks and positions are cleared first, so a missing or unreadable record leaves the
        // book at offset 0 with no bookmarks.
        bookmarks[0] = 0;
        bookmarks[1] = 0;
        bookmarks[2] = 0;
        bookmarks[3] = 0;
        bookmarks[4] = 0;
        pageOffset = 0;
        furthestOffset = 0;
        // Jar resources always start on code page 0 unless their record says otherwise.
        if (JarSource.isJarPath(currentPath)) {
            codePage = 0;
        }
        if (stateSource == null) {
            return;
        }
        synchronized (stateSource) {
            try {
                stateSource.seek(0);
                // A wrong magic skips the rest of the read, and the cleared values stay.
                if (stateSource.readByte() != STATE_MAGIC) {
                    throw new Exception();
                }
                pageOffset = stateSource.readIntLE();
                // A negative stored offset starts the book at 0.
                if (pageOffset < 0) {
                    pageOffset = 0;
                }
                furthestOffset = stateSource.readIntLE();
                codePage = stateSource.readByte();
                if(codePage < 0 || codePage > 3) {
                    codePage = 0;
                }
                bookmarks[0] = stateSource.readIntLE();
                bookmarks[1] = stateSource.readIntLE();
                bookmarks[2] = stateSource.readIntLE();
                bookmarks[3] = stateSource.readIntLE();
                bookmarks[4] = stateSource.readIntLE();
            } catch (Exception e) {
            }
        }
        saveState();
    }
    /**
     * Sets the defaults, then reads options.dat in the order saveOptions writes it. Each
     * range-checked field falls back on its own; a bad magic or short read keeps what was read up
     * to that point. Returns the flag saveOptions(true) sets while a book opens.
     */
    private boolean loadOptions() {
        // The defaults set before reading are what a missing or bad options.dat leaves in place.
        autoOffMinutes = 10;
        reminderMinutes = 30;
        justify = true;
        fontId = UiHelper.FONT_SANS12;
        // On devices with less than 300000 bytes of heap, the small system font is the default.
        if (Runtime.getRuntime().totalMemory() < 300000) {
            fontId = UiHelper.FONT_SYSTEM_SMALL;
        }
        lineSpacing = 1;
        codePage = 0;
        upperCase = 0;
        backlightOn = true;
        joinLines = true;
        trimSpaces = true;
        joinHyphens = true;
        hyphenate = true;
        showScrollBar = true;
        statusMode = 2;
        invertColors = false;
        transliterate = false;
        leftMargin = true;
        topMargin = false;
        breakSentences = true;
        speedPresets[0] = 1200;
        speedPresets[1] = 900;
        speedPresets[2] = 600;
        currentPath = UiHelper.RM_HELP_PATH;
        boolean openInterrupted = false;

        DataSource stream = null;
        try {
            stream = RecordStoreFile.openFile("options.dat");
            if (stream.readByte() != OPTIONS_MAGIC) {
                stream.close();
                stream = null;
                throw new Exception();
            }
            // Each byte field is range-checked on its own; autoOffMinutes 25 becomes 10 while the
            // next fields still load.
            autoOffMinutes = stream.readByte();
            if (autoOffMinutes < 0 || autoOffMinutes > 20) {
                autoOffMinutes = 10;
            }
            reminderMinutes = stream.readByte();
            if (reminderMinutes < 0 || reminderMinutes > 60) {
                reminderMinutes = 30;
            }
            lineSpacing = stream.readByte();
            if (lineSpacing < -2 || lineSpacing > 3) {
                lineSpacing = 0;
            }
            codePage = stream.readByte();
            if(codePage < 0 || codePage > 3) {
                codePage = 0;
            }
            upperCase = stream.readByte();
            if (upperCase < 0 || upperCase > 1) {
                upperCase = 0;
            }
            fontId = stream.readIntLE();
            // A font id unknown to the font table falls back to the small system font.
            if (UiHelper.indexOfFontId(fontId) == -1) {
                fontId = UiHelper.FONT_SYSTEM_SMALL;
            }
            backlightOn = stream.readBoolean();
            joinLines = stream.readBoolean();
            trimSpaces = stream.readBoolean();
            joinHyphens = stream.readBoolean();
            hyphenate = stream.readBoolean();
            showScrollBar = stream.readBoolean();
            statusMode = stream.readByte();
            // Path lengths 1 to 254 are taken; otherwise currentPath stays the help path.
            int len = stream.readIntLE();
            if(len > 0 && len < 255) {
                byte[] bpath = new byte[len];
                stream.readBytes(bpath, 0, len);
                currentPath = new String(bpath, 0, len);
            }
            invertColors = stream.readBoolean();
            transliterate = stream.readBoolean();
            leftMargin = stream.readBoolean();
            topMargin = stream.readBoolean();
            justify = stream.readBoolean();
            breakSentences = stream.readBoolean();
            for(int i = 0; i < 3; i++) {
                speedPresets[i] = stream.readIntLE();
                // Presets below 100 are raised to 100, the lowest the speed menu offers.
                if(speedPresets[i] < 100) {
                    speedPresets[i] = 100;
                }
            }
            openInterrupted = stream.readBoolean();
            stream.close();
        } catch (Exception e) {
            if (stream != null) stream.close();
        }
        // Positions always start at 0 here; loadState reads the per-book values when the book
        // opens.
        pageOffset = 0;
        furthestOffset = 0;
        // The loaded backlight setting takes effect at once.
        UiHelper.setBacklight(backlightOn);
        return openInterrupted;
    }
    /**
     * Closes the open book and hands the worker an open request. An empty path opens nothing and
     * falls back to the no-file text in STATE_OPEN.
     */
    private void openPath(String path) {
        UiHelper.showLoading();
        if (currentBook != null) {
            pager.cancelAndWait();
            currentBook.close();
            if (stateSource != null) stateSource.close();
            currentBook = null;
            stateSource = null;
        }
        currentPath = path;
        // The state is set under stateLock because this can run on the UI thread from handleInput
        // while the worker reads it.
        synchronized (stateLock) {
            screenState = STATE_OPEN;
            stateStep = 0;
            scheduler.wake();
        }
    }
    /**
     * Stores the current page offset in slot 0 to 4 and writes the whole state record.
     */
    private void storeBookmark(int slot) {
        try {
            bookmarks[slot] = pageOffset;
        } catch (Exception e) {
        }
        saveState();
    }
    /**
     * An empty slot holds 0, so restoring it redraws from the start of the book.
     */
    private void restoreBookmark(int slot) {
        pageOffset = bookmarks[slot];
        screenState = STATE_REDRAW;
        stateStep = 0;
        scheduler.wake();
    }
    /**
     * Redraws from the furthest offset, which saveProgress grows and checkKeyState sets when a
     * turn is cancelled.
     */
    private void jumpToFurthest() {
        try {
            pageOffset = furthestOffset;
            screenState = STATE_REDRAW;
            stateStep = 0;
            scheduler.wake();
        } catch (Exception e) {
        }
    }
    /**
     * Back from the bookmark menu goes to the main menu if it was opened from there, otherwise
     * back to the page.
     */
    private void leaveBookmarkMenu() {
        if (fromMenu) {
            showMainMenu(2);
        } else if (reloadBook()) {
            screenState = STATE_REDRAW;
            stateStep = 0;
            scheduler.wake();
        }
    }
    /**
     * Runs on the UI thread when a form closes: restores the canvas, reads the text and
     * checkboxes, then acts on inputMode. Most cases hand work to the worker by setting
     * screenState and waking it.
     */
    private void handleInput(boolean accept) {
        String input = null;
        if (inputField != null) {
            input = inputField.getString();
            input.trim();
        }

        // The canvas is made current again first, so anything drawn below shows on screen.
        Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
        inputField = null;
        boolean raw = false;
        boolean deleteSearch = false;
        // Checkbox 0 is the raw option and checkbox 1, when present, deletes the old search
        // results; both count only when the form is accepted.
        if (accept && choiceGroup != null) {
            raw = choiceGroup.isSelected(0);
            if( choiceGroup.size() > 1) {
                deleteSearch = choiceGroup.isSelected(1);
            }
        }
        choiceGroup = null;
        lastActivity = System.currentTimeMillis();

        switch (inputMode) {

            case 0: // go to page
                if (accept) {
                    try {
                        // Page numbers count from 1: page 3 gives offset 2 times PAGE_SIZE, and 0
                        // or less clamps to 0. Text that is not a number throws before pageOffset
                        // changes.
                        pageOffset = (Integer.valueOf(input).intValue() - 1) * UiHelper.PAGE_SIZE;
                        if (pageOffset < 0) {
                            pageOffset = 0;
                        }
                        screenState = STATE_GOTO;
                        scheduler.wake();
                    } catch (Exception e) {
                    }
                }
                repaint();
                break;

            case 1: // open file
                if (accept && !input.equals("")) {
                    saveState();
                    // A dotless name that is not stored as typed is tried with each known
                    // extension in order; the first that exists is used.
                    if (!RecordStoreFile.exists(input) && input.indexOf('.') < 0) {
                        int i = 0;
                        while (i < UiHelper.fileExtensions.length) {
                            String candidate = input + UiHelper.fileExtensions[i];
                            if (RecordStoreFile.exists(candidate)) {
                                input = candidate;
                                break;
                            }
                            i++;
                        }
                    }
                    // An archive name opens the file list inside it instead of a book.
                    if (ZipArchive.isContainer(input)) {
                        selectedFolderName = "";
                        UiHelper.rootPath = input;
                        showFileBrowser();
                        break;
                    }
                    // The open itself runs on the worker through openPath.
                    UiHelper.isBusy = true;
                    reloadBook();
                    openPath(input);
                } else {
                    repaint();
                }
                break;

            case 2: // download URL
                if (accept && !input.equals("")) {
                    saveState();
                    // pendingUrl carries the number field's text after a '!' separator.
                    pendingUrl = input + "!" + numberField.getString();
                    // The suggested name is the part after the last '/'; when isNotTextFile is
                    // false, everything from the first dot is replaced by .txt, so a.b.c becomes
                    // a.txt.
                    int slashPos = input.lastIndexOf('/');
                    if (slashPos < 0) {
                        slashPos = -1;
                    }
                    String suggested = input.substring(slashPos + 1, input.length());
                    if (!UiHelper.isNotTextFile(suggested)) {
                        int hashPos = suggested.indexOf('.');
                        if (hashPos > 0) {
                            suggested = suggested.substring(0, hashPos) + ".txt";
                        }
                    }
                    UiHelper.showInputForm(UiHelper.strings[61], TextField.URL, suggested,
                            (byte) 3);
                } else {
                    repaint();
                }
                break;

            case 3: // file name for the download
                if (accept && !input.equals("")) {
                    pendingRaw = raw;
                    pendingDeleteSearch = deleteSearch;
                    // A dotless name that is not already stored gets .txt added.
                    if (!RecordStoreFile.exists(input) && input.indexOf('.') < 0) {
                        input = input + ".txt";
                    }
                    pendingFileName = input;
                    UiHelper.isBusy = true;
                    // Set under stateLock because the worker may be reading the state at the same
                    // time.
                    synchronized (stateLock) {
                        screenState = STATE_DOWNLOAD;
                        stateStep = 0;
                        scheduler.wake();
                    }
                } else {
                    repaint();
                }
                break;

            case 4: // search in the book
                // A new query starts at offset 0; repeating the last one resumes just after the
                // previous match.
                input = input.trim();
                if (accept && !input.equals("")) {
                    if (!searchText.equals(input)) {
                        searchIndex = 0;
                    } else if (searchIndex > 0) {
                        searchIndex++;
                    }
                    searchText = input;
                    screenState = STATE_FIND;
                    scheduler.wake();
                }
                repaint();
                break;

            case 5: // online book search
                if (accept && !input.equals("")) {
                    saveState();
                    // The request carries the charset from strings[107] and the URL-encoded query,
                    // followed by the !0 suffix the other downloads take from the number field.
                    pendingUrl = "http://books.example/cgi-bin/hax/search.cgi/rawsearch?charset="
                            + UiHelper.strings[107] + "&string=" + TextCodec.urlEncode(input) + "!0";
                    // Online search results always go to the same search.txt record and are not
                    // opened raw.
                    pendingFileName = "search.txt";
                    pendingRaw = false;
                    UiHelper.isBusy = true;
                    synchronized (stateLock) {
                        screenState = STATE_DOWNLOAD;
                        stateStep = 0;
                        scheduler.wake();
                    }
                    repaint();
                }
                break;

            // Wiping closes the book and its index, deletes every record, then writes options.dat
            // again so the settings are kept.
            case 6: // wipe all data
                if (accept) {
                    pager.cancelAndWait();
                    if (currentBook != null) {
                        currentBook.close();
                        if (stateSource != null) stateSource.close();
                    }
                    currentBook = null;
                    stateSource = null;
                    RecordStoreFile.deleteAll();
                    saveOptions(false);
                    UiHelper.refreshFileList();
                    showFileBrowser();
                }
                break;

            case 7: // delete file
                // Deleting runs in STATE_DELETE on the worker.
                if (accept) {
                    screenState = STATE_DELETE;
                    scheduler.wake();
                    repaint();
                }
                break;

            default:
                break;
        }
    }
    /**
     * Writes options.dat in exactly the order loadOptions reads it, so a field added here must be
     * added there too; opening is the last field.
     */
    private void saveOptions(boolean opening) {
        DataSource stream = null;
        try {
            stream = RecordStoreFile.openFile("options.dat");
            stream.writeByte(OPTIONS_MAGIC);
            stream.writeByte(autoOffMinutes);
            stream.writeByte(reminderMinutes);
            stream.writeByte(lineSpacing);
            stream.writeByte(codePage);
            stream.writeByte(upperCase);
            stream.writeIntLE(fontId);
            stream.writeBoolean(backlightOn);
            stream.writeBoolean(joinLines);
            stream.writeBoolean(trimSpaces);
            stream.writeBoolean(joinHyphens);
            stream.writeBoolean(hyphenate);
            stream.writeBoolean(showScrollBar);
            stream.writeByte(statusMode);
            // The length is the byte count getBytes writes, which loadOptions reads back.
            int pathLen = currentPath.getBytes().length;
            stream.writeIntLE(pathLen);
            stream.write(currentPath.getBytes(), 0, pathLen);
            stream.writeBoolean(invertColors);
            stream.writeBoolean(transliterate);
            stream.writeBoolean(leftMargin);
            stream.writeBoolean(topMargin);
            stream.writeBoolean(justify);
            stream.writeBoolean(breakSentences);
            for(int i = 0; i < 3; i++) {
                stream.writeIntLE(speedPresets[i]);
            }
            stream.writeBoolean(opening);
            stream.close();
        } catch (Exception e) {
            if (stream != null) stream.close();
        }
    }
    /**
     * Shows a lasting alert and halts the worker in STATE_FATAL; showNotify quits once the alert
     * closes.
     */
    private void showError(String message) {
        try {
            Alert alert = new Alert("Fatal error", message, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert, this);
            errorShown = true;
        } catch (Exception e) {
        }
        // STATE_FATAL has no case in run, so the worker stops doing work.
        screenState = STATE_FATAL;
        scheduler.wake();
    }
    /**
     * Quitting is left to paint: the flag and a repaint let the UI thread call MIDlet1.quit after
     * the next frame.
     */
    public static final void requestExit() {
        exitRequested = true;
        MIDlet1.canvas.repaint();
    }
    /**
     * Clears the crash flag and saves options only if a book finished opening, so a crash during
     * startup is still noticed next time; then stops the worker and waits for it before closing
     * the pager, book and index.
     */
    public final void destroy() {
        if (bookOpened) {
            RecordStoreFile.clearCrashFlag();
            saveOptions(false);
        }
        if (workerThread != null) {
            // stopRequested is set before the wake, so the woken loop leaves at once.
            stopRequested = true;
            try {
                scheduler.wake();
                workerThread.join();
            } catch (Exception e) {
            }
        }
        // The pager is shut down only after the worker has ended.
        if (pager != null) {
            pager.cancelAndWait();
            pager.stop();
            pager = null;
        }
        if (currentBook != null) {
            currentBook.close();
        }
        if (stateSource != null) {
            stateSource.close();
        }
    }
    /**
     * Copies the buffer under its lock so the copy does not interleave with the locked drawing in
     * this class, then handles a pending exit.
     */
    protected final void paint(Graphics g) {
        synchronized (bufferImage) {
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (exitRequested) {
            exitRequested = false;
            MIDlet1.quit();
        }
    }
    /**
     * After a fatal alert the canvas is shown again when the alert is closed, and the application
     * quits then.
     */
    protected final void showNotify() {
        if (errorShown) {
            errorShown = false;
            MIDlet1.quit();
        }
    }
    /**
     * Draws page number, page count and time into a bar barHeight tall at yOffset, plus the preset
     * number and a shrinking line while auto-scroll runs; it is inverted unless invertColors is
     * set.
     */
    private void drawStatusBar(Graphics gfx, DirectGraphics dg, int yOffset) {

        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setGrayScale(255);
        gfx.fillRect(0, yOffset, screenWidth, barHeight);
        gfx.setGrayScale(0);

        int digitCount;
        int lineOffset;
        // Wide screens leave room for five digits, narrow ones for four, which shifts the
        // auto-scroll line and the clock.
        if(wideScreen) {
            digitCount = 5;
            lineOffset = 4;
        } else  {
            digitCount = 4;
            lineOffset = 3;
        }
        if (autoScrollSlot > 0) {
            int rightMargin = digitCount * 10 + 2;
            int barLength = speedPresets[autoScrollSlot - 1] * TextPager.linesPerPage;
            // Line length is 29 pixels times the time left over the interval: preset 600, 10 lines
            // and 3000 ms left give 29 * 3000 / 6000 = 14 pixels.
            int cursorPos = (int)( rightMargin + ((29 * (autoScrollDeadline - System.currentTimeMillis())) / barLength ));
            // The line is capped at 29 pixels, as key 7 can push the deadline beyond one interval.
            if(cursorPos > rightMargin + 29) {
                cursorPos = rightMargin + 29;
            }
            gfx.drawLine(cursorPos, yOffset + lineOffset, rightMargin, yOffset + lineOffset);
            fontRenderer.drawString(gfx, digitCount * 9 + 2, yOffset + 1,
                    Integer.toString(autoScrollSlot));
        }

        // Pages are PAGE_SIZE-byte blocks counted from 1; offset 0 of a book 2.5 blocks long shows
        // 1/3.
        fontRenderer.drawString(gfx, 1, yOffset + 1,
            new StringBuffer(String.valueOf(pageOffset / UiHelper.PAGE_SIZE + 1)).
                append("/").append(currentBook.size / UiHelper.PAGE_SIZE + 1).toString());
        // The clock sits right-aligned, digitCount * 6 + 4 pixels from the right edge.
        fontRenderer.drawString(gfx, screenWidth - digitCount * 6 - 4, yOffset + 1, UiHelper.timestamp());
        nextStatusTime = System.currentTimeMillis() + STATUS_DELAY;
        if(!invertColors) {
            UiHelper.invertArea(0, yOffset, screenWidth, barHeight, gfx, dg);
        }       
    }
    /**
     * Turns auto-scroll off; a zero deadline is what STATE_READING treats as no pending turn.
     */
    public final void stopAutoScroll() {
        autoScrollSlot = 0;
        autoScrollDeadline = 0;
    }
    /**
     * Lets other classes prompt the worker to run its next pass without waiting out REPEAT_MS.
     */
    public final void wakeScheduler() {
        scheduler.wake();
    }
    /**
     * Restarts the auto-scroll interval from now after a page key: 900 per line and 12 lines put
     * the next turn 10800 ms away.
     */
    private void updateAutoScrollDeadline() {
        if(autoScrollSlot != 0) {
            autoScrollDeadline = System.currentTimeMillis() +
                    speedPresets[autoScrollSlot - 1]  * TextPager.linesPerPage;
        }
    }
}
