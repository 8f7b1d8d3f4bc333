/*
 * Runs a paged text reader on a full-screen canvas. The constructor paints a title image and
 * starts a worker thread whose run loop wakes on the ticker Signal, or after POLL_MS, and acts on
 * the current state code. keyPressed and commandAction run on the UI thread and mostly record a
 * pending command, adjust the auto-advance timer or switch state, then signal the worker. Page
 * moves run in numbered sub-steps that start a PageRenderer job, wait for it to go idle and blit
 * the finished slot image. Menus draw over a framed slot image into the shared screenBuffer, which
 * paint copies to the display outside STATE_READING. Settings persist in options.dat, and each
 * book's position, code page and five bookmarks persist in a progress file at ByteSource.indexPath
 * of its path.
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

public class BookCanvas extends Canvas implements CommandListener, Runnable {
   /**
    * Path of the book being read. It is either a "resource:" path inside the application or a file
    * path. It is saved in options.dat, and the open branch of run reads it after openFile sets it.
    */
   public static String currentPath = "";
   /**
    * Graphics of screenBuffer. Menu, label and file-browser drawing goes through it, mostly inside
    * synchronized(screenBuffer), so the buffer is not copied by paint halfway through a redraw.
    */
   public static Graphics screenGraphics;
   /**
    * Id of the reading font, matched against Resources.fontIds. loadOptions defaults it to 3 and
    * falls back to 3 when the saved id is not found. prepareFile compares it with the renderer's
    * style to decide whether a new font must be built.
    */
   private static int fontId;
   /**
    * Last progress value drawn during a download or search. Each of those resets it to 255, so the
    * first progress value read differs and gets drawn.
    */
   private int lastProgress;
   /**
    * Minutes before automatic switch-off. The options menu cycles it through 0, 5, 10, 15 and 20,
    * and 0 is labelled with strings[89] instead of a number.
    */
   public static byte autoOffMinutes;
   /**
    * Width of the page panel left of the button column. STATE_INIT sets it to screenWidth - 45 on
    * wide screens and screenWidth - 38 on narrow ones. Menu rows, the title band and the panel
    * outline are all measured from it.
    */
   public static int contentWidth;
   /**
    * Time the title image was drawn. It stays nonzero only until the first book has opened. While
    * it is set, the open branch skips its loading message, tries the STORAGE path shortcut and
    * holds the title for at least two seconds.
    */
   private long splashStart;
   /**
    * Reset to 0 whenever the file browser is rebuilt or its cursor moves, before
    * Resources.drawSelectedRow runs for the new row.
    */
   public static int marqueeOffset = 0;
   /**
    * Set after the fatal alert is shown. When the canvas becomes visible again, showNotify sees it
    * and exits the application.
    */
   private boolean alertShown;
   /**
    * True when the bookmarks menu was opened from the main menu. leaveBookmarkMenu then returns
    * there instead of going back to the page.
    */
   private boolean fromMainMenu;
   /**
    * Selects the branch of handleDialogResult. The codes match the last argument given to
    * Resources.showDialog in this class: 0 go to page, 1 open file, 2 download address, 3 save
    * name, 4 find text, 5 search query, 7 delete confirmation.
    */
   public static byte dialogType;
   /**
    * One-slot command queue. keyPressed writes a CMD_ code on the UI thread, and the worker clears
    * it to CMD_NONE once handled. A second key before the worker runs replaces the first.
    */
   private byte pendingKey;
   /**
    * Extra line spacing, kept in -2..3 by the text-format menu. Changing it sets needsRedraw.
    */
   static byte lineSpacing;
   public static long marqueeTime = 0L;
   /**
    * Start of the current reminder interval. Choosing a new reminder length in the options menu
    * resets it to now.
    */
   public static long lastReminderTime = System.currentTimeMillis();
   /**
    * State of the first checkbox in the save-name dialog. It is passed to renderer.startLoad with
    * the next download.
    */
   private boolean rawFile;
   /**
    * True only when CMD_BACK came from key code -12. In the bookmarks menu that key leaves at once
    * instead of restoring the highlighted slot.
    */
   private boolean softRight;
   /**
    * Byte offset where the shown page ends. The status bar, the go-to dialog and the repeat
    * messages turn offsets into page numbers as offset / 128 + 1.
    */
   public static int pageEnd;
   /**
    * Whether the backlight is kept on. Every key press re-applies it through Resources.setLight.
    */
   private static boolean backlightOn;
   static boolean joinLines;
   /**
    * Grows while up or down keys arrive within 500 ms of each other, and sets the jump size of a
    * page move. Starting from 0, registerKey gives 1, 2, 3, 4, 5, 7, 10, 13, because each step
    * adds 1 + repeatCount / 5.
    */
   private int repeatCount;
   /**
    * True for screens at least 128 pixels wide. It selects the shared buffer size, status bar
    * height, UI font, contentWidth, buttonWidth and status-bar text metrics.
    */
   private boolean wideScreen;
   /**
    * Checkbox group of the dialog on screen, if any. handleDialogResult reads its first two
    * entries only on OK and then drops it.
    */
   public static ChoiceGroup optionsGroup;
   public static int screenWidth;
   /**
    * Wrapper over screenBuffer. It is used to blit the title straight to the display and to invert
    * the menu title band.
    */
   public static ExtendedImage screenExtImage;
   /**
    * Font for menus, labels and the status bar, loaded in STATE_INIT. The book text uses a
    * separate style built by Resources.createFont.
    */
   public static FontBase font;
   public static Image screenBuffer;
   /**
    * Time at which auto-advance next turns the page, or 0 when no deadline is set. Key 7 pushes it
    * back by 3 s, and each completed page move adds the time it took.
    */
   private long timerDeadline = 0L;
   /**
    * State of the second checkbox in the save-name dialog. When set, the download step also
    * deletes search.txt and its companions first.
    */
   private boolean clearSearch;
   /**
    * Load request for renderer.startLoad, written as the address, then "!", then the start offset.
    */
   private String loadSpec;
   /**
    * Ends the run loop. shutdown sets it, then signals and joins the worker.
    */
   private boolean exiting;
   static boolean trimSpaces;
   /**
    * Time of the last key, dialog answer or long page operation. The page, download and search
    * states refresh it on every pass.
    */
   public static long lastInputTime = System.currentTimeMillis();
   /**
    * In the page, open, download and search states it is the step number. In STATE_MENU it holds
    * the MENU_ id of the menu on screen.
    */
   private int subState;
   static boolean joinHyphens;
   static boolean hyphenate;
   public static int screenHeight;
   /**
    * Stays null until the first STATE_INIT pass creates it. Key handling that reaches renderer
    * methods needs that pass to have run.
    */
   private PageRenderer renderer;
   /**
    * Code page 0..3. It is stored both in options.dat and in each book's progress file, and
    * loadBookmarks replaces it with the book's value.
    */
   private static byte codePage;
   /**
    * Set once a book finishes opening. shutdown writes options only after that.
    */
   private boolean documentOpened;
   private Thread thread;
   /**
    * Wakes the worker. Every state change or queued key is followed by signal so the change is
    * acted on before the 500 ms timeout.
    */
   private Signal ticker;
   static byte barPosition;
   static boolean invertText;
   static boolean topMargin;
   static boolean showScrollBar;
   static boolean breakSentences;
   /**
    * Milliseconds per text line for the three auto-advance speeds. A page period is speed ×
    * PageRenderer.linesPerPage. The defaults are 1200, 900 and 600, and the menu cycles each value
    * from 100 to 2000 in steps of 100.
    */
   private static int[] speeds = new int[3];
   /**
    * One-byte glyph codes drawn through font.drawBytes as scroll markers in menus. downArrow also
    * appears in a layout menu label.
    */
   public static final byte[] upArrow = new byte[]{-122};
   public static final byte[] downArrow = new byte[]{-121};
   /**
    * Its width is reserved when clipping long file names, so that the ELLIPSIS character appended
    * afterwards still fits.
    */
   private static final byte[] ELLIPSIS_GLYPH = new byte[]{-120};
   private static final byte[] MARK_GLYPH = new byte[]{-119};
   /**
    * Minimum gap in milliseconds between two status bar redraws while reading.
    */
   private static final int STATUS_DELAY = 950;
   /**
    * Start time of the current page move. Its elapsed time is added to timerDeadline, so slow
    * rendering does not eat into the reading time of the next page.
    */
   private long opStart;
   private Graphics barGraphics;
   /**
    * Row of the closing entry in the font menu, recorded by showFontMenu.
    */
   private int backIndex;
   /**
    * Earliest time the status bar may be redrawn again. drawStatusBar sets it.
    */
   private long nextStatusTime = System.currentTimeMillis();
   /**
    * Set by any menu change that affects layout or the font. prepareFile then re-applies the style
    * and rewrites the bookmarks. Opening a menu from the page clears it.
    */
   private boolean needsRedraw;
   /**
    * Slot image chosen by selectPage. drawFrame draws the menu background into it, and drawLabels
    * copies it onto screenBuffer.
    */
   private Image pageImage;
   private Image barImage;
   private Graphics pageGraphics;
   private ExtendedImage barBuffer;
   private ExtendedImage pageExtImage;
   /**
    * Last search query. An empty string means none, and key 4 then opens the find dialog instead
    * of repeating a search.
    */
   private String searchText;
   /**
    * Offset at which the next search starts. It is 0 for a new query and otherwise the last hit's
    * offset, moved on by one when the same query is repeated.
    */
   private int searchIndex;
   private long repeatDeadline;
   /**
    * Set by registerKey when an up or down key arrives. checkCancel uses it to abort the running
    * render and restart the move with a larger jump.
    */
   private boolean inputPending;
   /**
    * Whether the next page move may show the plain strings[57] message. A finished move sets it to
    * true, and repeat jumps that print their own page number clear it.
    */
   private boolean announce;
   private static final int POLL_MS = 500;

   /**
    * Sets the per-instance defaults before initialize runs. If initialize throws, showError puts
    * up an alert and parks the worker in STATE_FATAL.
    */
   public BookCanvas() {
      this.renderer = null;
      this.pendingKey = CMD_NONE;
      this.repeatCount = 0;
      this.repeatDeadline = System.currentTimeMillis();
      this.announce = true;
      this.exiting = false;
      this.selectedFolderName = "";
      this.thread = null;
      this.alertShown = false;
      this.documentOpened = false;
      this.ticker = new Signal();

      try {
         this.initialize();
      } catch (Exception e) {
         this.showError(e.toString() + e.getMessage());
      }

   }

   /**
    * Allocates the screen, shared and status-bar buffers, shows the title image, then starts the
    * worker in STATE_INIT. The font and the options load later, on the worker thread, while the
    * title stays up.
    */
   private void initialize() {
      Resources.collectGarbageIfLow();
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.wideScreen = screenWidth >= 128;
      // Resources.alignedWidth gives the buffer width used for all screen-wide images.
      // drawStatusBar relies on the same value, with eight pixels per byte, when it copies pixel
      // rows.
      screenBuffer = Image.createImage(Resources.alignedWidth(screenWidth), screenHeight);
      screenExtImage = new ExtendedImage(screenBuffer);
      screenGraphics = screenBuffer.getGraphics();
      String titlePath;
      // The title image is chosen by screen height: 150 pixels or more, more than 64, or anything
      // smaller.
      if (screenHeight >= 150) {
         titlePath = "resource:res/title_cx65.png";
      } else if (screenHeight > 64) {
         titlePath = "resource:res/title_sl45.png";
      } else {
         titlePath = "resource:res/title_m50.png";
      }

      // The whole resource is read into an array of its reported length before decoding. The
      // references are then set to null so the following collectGarbageIfLow can reclaim the
      // bytes.
      ByteSource splashSource = ResourceStreams.openResource(titlePath);
      int bytes = splashSource.length;
      byte[] splashBytes = new byte[bytes];
      splashSource.readBytes(splashBytes, 0, bytes);
      splashSource.close();
      splashSource = null;
      Image splash = Image.createImage(splashBytes, 0, bytes);
      splashBytes = null;
      // Centres the title image.
      screenGraphics.drawImage(splash, (screenWidth - splash.getWidth()) / 2, (screenHeight - splash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      splash = null;
      // Shows the title at once by blitting the buffer to the screen, without waiting for paint.
      screenExtImage.blitToScreen(0, 0);
      this.splashStart = System.currentTimeMillis();
      Resources.collectGarbageIfLow();
      MIDlet1.charTables = new CharTables();
      // The shared Resources buffer is 96×12 with an 8-pixel status bar on wide screens, and 80×11
      // with a 7-pixel bar otherwise.
      if (this.wideScreen) {
         Resources.bufferWidth = 96;
         Resources.bufferHeight = 12;
         statusBarHeight = 8;
      } else {
         Resources.bufferWidth = 80;
         Resources.bufferHeight = 11;
         statusBarHeight = 7;
      }

      Resources.bufferImage = Image.createImage(Resources.bufferWidth, Resources.bufferHeight);
      Resources.bufferExt = new ExtendedImage(Resources.bufferImage);
      Resources.bufferGraphics = Resources.bufferImage.getGraphics();
      this.barImage = Image.createImage(Resources.alignedWidth(screenWidth), statusBarHeight);
      this.barBuffer = new ExtendedImage(this.barImage);
      this.barGraphics = this.barImage.getGraphics();
      this.barGraphics.setGrayScale(0);
      // STATE_INIT tells the worker to load the font and the options on its first pass.
      this.state = STATE_INIT;
      this.ticker.signal();
      // The calling thread is raised to maximum priority before the worker starts, and the worker
      // is then set to normal priority.
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      this.thread = new Thread(this);
      this.thread.start();
      this.thread.setPriority(Thread.NORM_PRIORITY);
      return;
   }

   /**
    * Writes the current offset at byte 1 of the progress file, just after the header byte. When
    * the reader has gone past the furthest recorded offset, it also writes the new furthest
    * offset, which the first write leaves the file positioned for. Locking progressFile keeps this
    * from interleaving with saveBookmarks, and write errors are ignored.
    */
   private void saveProgress() {
      if (this.progressFile != null) {
         synchronized(this.progressFile) {
            try {
               this.progressFile.seek(1);
               this.progressFile.writeInt(currentOffset);
               if (currentOffset > this.savedOffset) {
                  this.savedOffset = currentOffset;
                  this.progressFile.writeInt(this.savedOffset);
               }
            } catch (Exception e) {
               return;
            }

         }
      }
   }

   /**
    * Maps dialog and menu commands by type only. EXIT quits, OK and CANCEL finish the current
    * dialog, and an ITEM command hands its label to Resources.setInputFromText.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command.getCommandType() == Command.EXIT) {
         MIDlet1.exit();
      } else if (command.getCommandType() == Command.OK) {
         this.handleDialogResult(true);
      } else if (command.getCommandType() == Command.CANCEL) {
         this.handleDialogResult(false);
      } else if (command.getCommandType() == Command.ITEM) {
         Resources.setInputFromText(command.getLabel());
      }

   }

   /**
    * Repeated keys are treated exactly like new presses, so holding a key feeds registerKey and
    * speeds up page jumps.
    */
   protected final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Counts key repeats inside a 500 ms window. A press after the window resets repeatCount to 0,
    * and each press moves the window to 500 ms after itself.
    */
   private void registerKey() {
      this.inputPending = true;
      long now = System.currentTimeMillis();
      if (now > this.repeatDeadline) {
         this.repeatCount = 0;
      } else {
         this.repeatCount += 1 + this.repeatCount / 5;
      }

      this.repeatDeadline = now + 500;
   }

   /**
    * Runs on the UI thread. It turns the key into a CMD_ code in pendingKey, or in some states
    * acts on the auto-advance timer or the search directly, and then signals the worker. The
    * negative values are device key codes, grouped here by the command they share.
    */
   protected final void keyPressed(int keyCode) {
      lastInputTime = System.currentTimeMillis();
      Resources.setLight(backlightOn);
      // in the menu the "2" key moves the cursor up
      if (this.state == STATE_MENU && keyCode == KEY_NUM2) {
         keyCode = -59;
      }

      switch (keyCode) {
         // Select: these codes and the worker's CMD_INFO handling both count as select in menus.
         case -62:
         case -11:
         case -4:
            this.pendingKey = CMD_SELECT;
            break;
         // Back: only code -12 marks the press as softRight.
         case -61:
         case -12:
         case -1:
            this.pendingKey = CMD_BACK;
            this.softRight = keyCode == -12;
            break;
         // Down and up also count repeats, so the next page move can jump by whole 128-byte pages.
         case -60:
         case -14:
         case KEY_NUM0:
         case KEY_NUM8:
            this.pendingKey = CMD_DOWN;
            this.registerKey();
            break;
         case -59:
         case -13:
            this.pendingKey = CMD_UP;
            this.registerKey();
            break;
         case -26:
         case KEY_NUM5:
            this.pendingKey = CMD_INFO;
            break;
         // There is deliberately no break here. In STATE_READING key "1" drops into the digit
         // handling below and selects speed 1. In every other state it only queues CMD_DELETE.
         case KEY_NUM1:
            if (this.state != STATE_READING) {
               this.pendingKey = CMD_DELETE;
            }
         case KEY_NUM2:
         case KEY_NUM3:
            if (this.state == STATE_READING) {
               // Maps keys '1'..'3' to digits 1..3, which index speeds[digit - 1].
               int digit = keyCode - KEY_NUM1 + 1;
               // Pressing the digit of the speed already running turns auto-advance off. When
               // there is no status bar, strings[28] is shown for about a second, until
               // messageDeadline makes the worker redraw the page.
               if (timerIndex == digit) {
                  timerIndex = 0;
                  this.timerDeadline = 0L;
                  if (barPosition == 0) {
                     Resources.showMessage(Resources.strings[28]);
                     this.messageDeadline = System.currentTimeMillis() + 1000;
                  }
               } else {
                  long remaining;
                  if (timerIndex == 0) {
                     remaining = 0L;
                  } else {
                     remaining = this.timerDeadline - System.currentTimeMillis();
                     if (remaining < 0) {
                        remaining = 0L;
                     }

                     long period = speeds[digit - 1] * PageRenderer.linesPerPage;
                     // Rescales the time left from the old speed's period to the new one. For
                     // example, with speeds 1200 and 600 and 10 lines per page, the periods are
                     // 12000 and 6000 ms. 3000 ms left of the old period gives
                     // 3000*6000/12000 = 1500.
                     remaining = remaining * period / (speeds[timerIndex - 1] * PageRenderer.linesPerPage);
                     if (remaining < 0) {
                        remaining = 0L;
                     }
                  }

                  timerIndex = digit;
                  // The page turns when the time left has passed, at once when auto-advance starts.
                  this.timerDeadline = System.currentTimeMillis() + remaining;
                  // Without a status bar the chosen speed is announced in a message, and the
                  // deadline is pushed back by a further second.
                  if (barPosition == 0) {
                     Resources.showMessage(Resources.strings[29] + digit);
                     this.timerDeadline += 1000L;
                  }
               }
            }
            break;
         // In STATE_SEARCH this cancels the running search, returns to reading and clears the
         // query. The reading branch below then sees an empty query and opens the bookmarks menu
         // with the find dialog, as it would with no previous search.
         case KEY_NUM4:
            if (this.state == STATE_SEARCH) {
               this.renderer.pause();
               this.state = STATE_READING;
               this.searchText = "";
            }

            if (this.state == STATE_READING) {
               if (this.searchText.equals("")) {
                  this.needsRedraw = false;
                  this.showBookmarks(true);
                  this.pendingKey = CMD_NONE;
                  // The find dialog is type 4, pre-filled with the last query.
                  Resources.showDialog(Resources.strings[56], TextField.URL, this.searchText, (byte)4);
                  break;
               }

               // With a previous query, the search restarts at once from one byte past the last
               // hit.
               this.state = STATE_SEARCH;
               this.subState = 0;
               this.ticker.signal();
               if (this.searchIndex > 0) {
                  ++this.searchIndex;
               }

               this.renderer.startSearch(this.searchText, this.searchIndex);
            }
            break;
         case KEY_NUM6:
            this.pendingKey = CMD_GOTO;
            break;
         // Postpones the next automatic page turn by 3 s. It only has an effect while timerIndex
         // is nonzero.
         case KEY_NUM7:
            this.timerDeadline += 3000L;
            break;
         default:
            break;
      }

      this.ticker.signal();
   }

   /**
    * Asks the renderer for a slot for currentOffset, then points the page image, its wrapper and
    * its Graphics at that slot. All three come from the same index, so they always describe one
    * image.
    */
   private void selectPage() {
      int slot = this.renderer.reserveSlot(currentOffset);
      this.pageImage = this.renderer.slotImages[slot];
      this.pageExtImage = this.renderer.slotExtImages[slot];
      this.pageGraphics = this.renderer.slotGraphics[slot];
   }

   /**
    * Paints the menu background into a page slot. The whole image gets a two-row bit pattern, then
    * a white panel contentWidth wide with a black outline, a two-pixel band right of it, short
    * diagonal strokes at the lower right and two label buttons in the button column.
    */
   private void drawFrame() {
      // Clearing the message deadline stops the worker from redrawing the page over this menu when
      // an earlier status message expires.
      messageDeadline = 0L;
      selectPage();
      pageGraphics.setClip(0, 0, screenWidth, screenHeight);
      pageGraphics.setClip(0, 0, screenWidth, screenHeight);
      pageExtImage.clear((byte)0);
      // One bit per pixel, so a row holds width / 8 bytes. The pattern holds two different rows,
      // and the loop writes that pair at every second line down the full height.
      int rowBytes = pageImage.getWidth() / 8;
      byte[] pattern = new byte[rowBytes * 2];

      int i;
      for(i = 0; i < rowBytes; ++i) {
         pattern[i] = -86;
         pattern[i + rowBytes] = 85;
      }

      for(i = 0; i < screenHeight; i += 2) {
         pageExtImage.setPixels(pattern, 0, i, rowBytes * 8, 2);
      }

      pattern = null;
      pageGraphics.setGrayScale(255);
      pageGraphics.fillRect(2, 4, contentWidth - 2, screenHeight - 6);
      pageGraphics.fillRect(2, 2, contentWidth - 3, 2);
      pageGraphics.setGrayScale(0);
      pageGraphics.drawLine(2, 2, contentWidth - 2, 2);
      pageGraphics.drawLine(2, 2, 2, screenHeight - 3);
      pageGraphics.drawLine(2, screenHeight - 3, contentWidth - 5, screenHeight - 3);
      pageGraphics.drawLine(contentWidth - 2, 2, contentWidth - 2, screenHeight - 6);
      pageGraphics.drawLine(3, screenHeight - 2, contentWidth - 2, screenHeight - 2);
      pageGraphics.drawLine(contentWidth - 6, screenHeight - 2, contentWidth - 2, screenHeight - 6);
      pageGraphics.drawLine(contentWidth - 7, screenHeight - 2, contentWidth - 3, screenHeight - 6);
      pageGraphics.drawLine(contentWidth - 1, 4, contentWidth + 1, 4);
      pageGraphics.drawLine(contentWidth - 1, 5, contentWidth + 1, 5);
      pageGraphics.drawLine(contentWidth, 4, contentWidth, screenHeight - 5);
      pageGraphics.drawLine(contentWidth + 1, 4, contentWidth + 1, screenHeight - 5);
      pageGraphics.drawLine(contentWidth - 2, screenHeight - 2, contentWidth + 1, screenHeight - 5);
      pageGraphics.drawLine(contentWidth - 3, screenHeight - 2, contentWidth, screenHeight - 5);
      pageGraphics.drawLine(contentWidth - 4, screenHeight - 2, contentWidth - 1, screenHeight - 5);
      // These buttons frame the two labels in the right column. drawLabels uses the same y
      // formulas, so the two must be changed together.
      Resources.drawButton(pageGraphics, screenHeight - 15 - font.lineHeight * 2);
      Resources.drawButton(pageGraphics, screenHeight - 9 - font.lineHeight);
   }

   /**
    * Copies the framed slot image into screenBuffer, then centres upperLabel and lowerLabel on the
    * two buttons and draws the title in an inverted band at the top of the panel. A label's x is
    * screenWidth - 2 - buttonWidth / 2 - textWidth / 2. For example, 132 - 2 - 19 - 10 = 101 for a
    * 20-pixel label with buttonWidth 39.
    */
   private void drawLabels(String title, String upperLabel, String lowerLabel) {
      synchronized(screenBuffer) {
         screenGraphics.setClip(0, 0, screenWidth, screenHeight);
         // The framed page background is copied first, and the labels are drawn over it.
         screenGraphics.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         int upperY = screenHeight - 15 - font.lineHeight * 2;
         int lowerY = screenHeight - 9 - font.lineHeight;
         font.drawText(screenGraphics, screenWidth - 2 - buttonWidth / 2 - font.measureString(upperLabel) / 2, upperY + 2, upperLabel);
         font.drawText(screenGraphics, screenWidth - 2 - buttonWidth / 2 - font.measureString(lowerLabel) / 2, lowerY + 2, lowerLabel);
         font.drawText(screenGraphics, 4, 4, title);
         Resources.invertRegion(3, 3, contentWidth - 5, font.lineHeight + 2, screenExtImage);
      }
   }

   /**
    * Blanks the list area of the panel and draws up to visibleRows items, starting at
    * scrollOffset. Row r sits at y = 8 + lineHeight + r × (lineHeight + 1), so with lineHeight 8
    * the rows start at 16, 25, 34 and so on.
    */
   private void drawMenu() {
      synchronized(screenBuffer) {
         int row = 0;
         screenGraphics.setClip(0, 0, screenWidth, screenHeight);
         screenGraphics.setGrayScale(255);
         screenGraphics.fillRect(4, 13, contentWidth - 7, screenHeight - 18);
         screenGraphics.fillRect(4, screenHeight - 5, contentWidth - 8, 1);
         screenGraphics.fillRect(4, screenHeight - 4, contentWidth - 9, 1);

         for(; row < visibleRows && row + scrollOffset < menuItems.length; ++row) {
            font.drawText(screenGraphics, 6, 8 + font.lineHeight + row * (font.lineHeight + 1), menuItems[row + scrollOffset]);
         }

         // Arrows in the top and bottom row positions show that items lie above or below the
         // visible window.
         if (scrollOffset > 0) {
            font.drawBytes(screenGraphics, contentWidth - 10, 8 + font.lineHeight, upArrow, 0, 1, false);
         }

         if (scrollOffset + visibleRows < menuItems.length) {
            font.drawBytes(screenGraphics, contentWidth - 10, 8 + font.lineHeight + (font.lineHeight + 1) * (visibleRows - 1), downArrow, 0, 1, false);
         }
      }

      // The cursor line is drawn after the rows, then the whole canvas is repainted from
      // screenBuffer.
      Resources.drawCursorLine();
      this.repaint();
   }

   /**
    * Draws the cursor line once at the old selectedIndex and once at the new one. The repaint
    * starts one pixel above the row before the new cursor and spans three rows, so it covers the
    * old row for a one-step move up or down.
    */
   private void setCursorRow(int row) {
      Resources.drawCursorLine();
      selectedIndex = row;
      Resources.drawCursorLine();
      this.repaint(4, 7 + font.lineHeight + (font.lineHeight + 1) * (selectedIndex - 1), contentWidth - 7, (font.lineHeight + 1) * 3);
   }

   /**
    * Pauses the renderer and stores the menu id in subState for the worker's switch. If the wanted
    * row lies below the window, the list scrolls until that row is the last visible one. For
    * example, visibleRows 6 and selected 8 give selectedIndex 5 and scrollOffset 3.
    */
   private void setMenu(int menuId, String[] items, int selected) {
      this.renderer.pause();
      this.subState = menuId;
      menuItems = items;
      selectedIndex = selected;
      scrollOffset = 0;

      while(selectedIndex >= visibleRows) {
         --selectedIndex;
         ++scrollOffset;
      }

   }

   /**
    * Opens the main menu from any state. The selected argument puts the cursor back on the entry a
    * submenu was opened from: 1 for options and 2 for bookmarks.
    */
   private void showMainMenu(int selected) {
      this.renderer.pause();
      this.state = STATE_MENU;
      this.ticker.signal();
      Resources.showLoading();
      String[] items = new String[6];
      int count = 0;
      items[count++] = Resources.strings[0];
      items[count++] = Resources.strings[1];
      items[count++] = Resources.strings[2];
      items[count++] = Resources.strings[3];
      items[count++] = Resources.strings[4];
      items[count++] = Resources.strings[5];
      this.setMenu(MENU_MAIN, items, selected);
      this.drawFrame();
      this.drawLabels(Resources.strings[6], Resources.strings[7], Resources.strings[8]);
      this.drawMenu();
   }

   /**
    * Rebuilds the file list for Resources.currentDir. Rows 0 to 3 are fixed: open file, download,
    * search, and a separator. File and folder names follow from row 4, and the right column shows
    * a delete button plus a box with strings[35] and the free space.
    */
   private void showFileBrowser() {
      Resources.showLoading();
      marqueeOffset = 0;
      Resources.reloadFileList();
      String[] items = new String[Resources.fileCount + 4];
      int dirLength = Resources.currentDir.length();
      int pathLength = currentPath.length();
      boolean inDir = currentPath.startsWith(Resources.currentDir);
      int selected = 0;

      // preselect the entry we came from or the file currently open
      for(int i = Resources.fileCount - 1; i >= 0; --i) {
         // The cursor lands on the first match, scanning from the end of the list. A match is the
         // folder just left with "..", or the open book's name when the book lies in this
         // directory. When the directory string is a single character, a name equal to the whole
         // path also matches.
         if (Resources.fileNames[i].equals(this.selectedFolderName) || inDir && dirLength + Resources.fileNames[i].length() == pathLength && currentPath.endsWith(Resources.fileNames[i]) || dirLength == 1 && Resources.fileNames[i].equals(currentPath)) {
            selected = i;
            break;
         }
      }

      items[0] = Resources.strings[31];
      items[1] = Resources.strings[32];
      items[2] = Resources.strings[104];
      items[3] = "-----------";
      int maxWidth = contentWidth - 10;
      int clippedWidth = maxWidth - font.measureByte(ELLIPSIS_GLYPH[0]);

      // Names wider than maxWidth lose characters from the end until they fit in maxWidth minus
      // the ellipsis width, and then ELLIPSIS is appended.
      for(int i = 0; i < Resources.fileCount; ++i) {
         String name = Resources.fileNames[i];
         int length = name.length();
         if (font.measureString(name) > maxWidth) {
            while(font.measureString(name.substring(0, length)) > clippedWidth) {
               --length;
            }

            name = name.substring(0, length) + ELLIPSIS;
            ++length;
         }

         items[4 + i] = name;
      }

      // With no files the cursor starts on row 0. Otherwise it starts on the preselected file,
      // which is 4 rows further down.
      if (Resources.fileCount == 0) {
         this.setMenu(MENU_FILES, items, 0);
      } else {
         this.setMenu(MENU_FILES, items, selected + 4);
      }

      this.drawLabels(Resources.strings[33], Resources.strings[7], Resources.strings[8]);
      // The delete-key button sits three text lines above the bottom, but never higher than y =
      // 23. Without that floor it would collide with the boxed label drawn at the top right.
      int buttonY = screenHeight - 21 - font.lineHeight * 3 - 5;
      if (buttonY < 23) {
         buttonY = 23;
      }

      Resources.drawButton(screenGraphics, buttonY);
      font.drawText(screenGraphics, screenWidth - 2 - buttonWidth / 2 - font.measureString(Resources.strings[34]) / 2, buttonY + 2, Resources.strings[34]);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      // A black rectangle one pixel right and down, then a white rectangle with a black outline,
      // form the boxed label at the top right.
      screenGraphics.fillRect(screenWidth - 1 - buttonWidth, 5, buttonWidth - 1, 4 + font.lineHeight * 2);
      screenGraphics.setGrayScale(255);
      screenGraphics.fillRect(screenWidth - 2 - buttonWidth, 4, buttonWidth - 2, 3 + font.lineHeight * 2);
      screenGraphics.setGrayScale(0);
      screenGraphics.drawRect(screenWidth - 2 - buttonWidth, 4, buttonWidth - 2, 3 + font.lineHeight * 2);
      font.drawText(screenGraphics, screenWidth - 2 - buttonWidth / 2 - font.measureString(Resources.strings[35]) / 2, 6, Resources.strings[35]);
      // Free space is shown in Kb up to 9999 Kb and in whole Mb above that. For example, 20480 Kb
      // is shown as "20Mb".
      int freeKb = FileBuffer.availableSpace() / 1024;
      String freeText;
      if (freeKb > 9999) {
         freeText = freeKb / 1024 + "Mb";
      } else {
         freeText = freeKb + "Kb";
      }

      font.drawText(screenGraphics, screenWidth - 2 - buttonWidth / 2 - font.measureString(freeText) / 2, 6 + font.lineHeight + 1, freeText);
      this.drawMenu();
   }

   /**
    * Rows match the MENU_OPTIONS cases in run: 0 fonts, 1 text format, 2 layout, 3 code page, 4
    * speeds, 5 backlight, 6 auto-off, 7 reminder, 8 back. A zero for auto-off or reminder is
    * labelled with strings[89].
    */
   private void showOptionsMenu(int selected) {
      Resources.showLoading();
      String[] items = new String[9];
      items[0] = Resources.strings[12];
      items[1] = Resources.strings[13];
      items[2] = Resources.strings[15];
      items[3] = Resources.strings[14];
      items[4] = Resources.strings[83];
      items[5] = Resources.toggleLabel(Resources.strings[16], backlightOn);
      if (autoOffMinutes != 0) {
         items[6] = Resources.strings[17] + autoOffMinutes;
      } else {
         items[6] = Resources.strings[17] + Resources.strings[89];
      }

      if (reminderMinutes != 0) {
         items[7] = Resources.strings[18] + reminderMinutes;
      } else {
         items[7] = Resources.strings[18] + Resources.strings[89];
      }

      items[8] = Resources.strings[4];
      this.setMenu(MENU_OPTIONS, items, selected);
      this.drawLabels(Resources.strings[26], Resources.strings[7], Resources.strings[8]);
      this.drawMenu();
   }

   /**
    * Rows 0 to 2 each show a speed's number and its current value, and row 3 returns to the
    * options menu.
    */
   private void showSpeedMenu(int selected) {
      Resources.showLoading();
      String[] items = new String[4];

      for(int i = 0; i < 3; ++i) {
         items[i] = Resources.strings[80] + (i + 1) + Resources.strings[81] + speeds[i];
      }

      items[3] = Resources.strings[4];
      this.setMenu(MENU_SPEEDS, items, selected);
      this.drawLabels(Resources.strings[82], Resources.strings[7], Resources.strings[8]);
      this.drawMenu();
   }

   /**
    * From the page it pauses rendering, enters STATE_MENU and draws the frame itself. From the
    * main menu the frame is already on screen. Rows 0 to 8 are: go to page, find, the five slots,
    * last position, back.
    */
   private void showBookmarks(boolean fromReader) {
      if (fromReader) {
         this.renderer.pause();
         this.state = STATE_MENU;
         this.ticker.signal();
         this.drawFrame();
      }

      Resources.showLoading();
      this.fromMainMenu = !fromReader;
      String[] items = new String[9];
      items[0] = Resources.strings[19];
      items[1] = Resources.strings[20];

      for(int i = 0; i < 5; ++i) {
         int number = i + 1;
         // A slot holding offset 0 shows no star, so it looks the same as an empty slot.
         if (bookmarks[i] != 0) {
            items[i + 2] = Resources.strings[21] + number + "*";
         } else {
            items[i + 2] = Resources.strings[21] + number;
         }
      }

      items[7] = Resources.strings[22];
      items[8] = Resources.strings[4];
      this.setMenu(MENU_BOOKMARKS, items, 0);
      this.drawLabels(Resources.strings[23], Resources.strings[24], Resources.strings[25]);
      this.drawMenu();
   }

   /**
    * Rows 0 to 6 each toggle or cycle one text-format option in the MENU_TEXT_FORMAT cases of run,
    * and row 7 goes back.
    */
   private void showTextFormatMenu() {
      Resources.showLoading();
      String[] items = new String[8];
      items[0] = Resources.toggleLabel(Resources.strings[36], joinLines);
      items[1] = Resources.toggleLabel(Resources.strings[37], trimSpaces);
      items[2] = Resources.toggleLabel(Resources.strings[38], joinHyphens);
      items[3] = Resources.toggleLabel(Resources.strings[39], hyphenate);
      items[4] = Resources.toggleLabel(Resources.strings[40], justify);
      items[5] = Resources.strings[41] + lineSpacing;
      items[6] = Resources.toggleLabel(Resources.strings[42], breakSentences);
      items[7] = Resources.strings[4];
      this.setMenu(MENU_TEXT_FORMAT, items, 0);
      this.drawLabels(Resources.strings[43], Resources.strings[7], Resources.strings[8]);
      this.drawMenu();
   }

   /**
    * Rows 0 to 4 each toggle or cycle one layout option in the MENU_LAYOUT cases of run, and row 5
    * goes back.
    */
   private void showLayoutMenu() {
      Resources.showLoading();
      String[] items = new String[6];
      items[0] = Resources.toggleLabel(Resources.strings[44], showScrollBar);
      items[1] = Resources.barPositionLabel();
      items[2] = Resources.toggleLabel(Resources.strings[46] + new String(ELLIPSIS_GLYPH), leftMargin);
      items[3] = Resources.toggleLabel(Resources.strings[46] + new String(downArrow), topMargin);
      items[4] = Resources.toggleLabel(Resources.strings[47], invertText);
      items[5] = Resources.strings[4];
      this.setMenu(MENU_LAYOUT, items, 0);
      this.drawLabels(Resources.strings[48], Resources.strings[7], Resources.strings[8]);
      this.drawMenu();
   }

   /**
    * Rows 0 and 1 toggle case conversion and transliteration. Row 1's label shows the inverse of
    * transliterate. Row 2 is a separator, and each font file follows, labelled without directory
    * or extension, before a closing entry.
    */
   private void showFontMenu() {
      Resources.showLoading();
      String[] items = new String[Resources.fontCount + 1 + 3];
      items[0] = Resources.toggleLabel(Resources.strings[99], upperCase != 0);
      items[1] = Resources.toggleLabel(Resources.strings[108], !transliterate);
      items[2] = "-----------";
      int selected = 0;

      for(int i = 0; i < Resources.fontCount; ++i) {
         int dot = Resources.fontNames[i].indexOf(".", Resources.fontNames[i].lastIndexOf(92) + 1);
         if (dot < 0) {
            dot = Resources.fontNames[i].length();
         }

         // The character code 92 is a backslash. The font label is the name between the last
         // backslash and the first dot after it. For example, "a:\\fonts\\serif.fnt" becomes
         // "serif".
         int slash = Resources.fontNames[i].lastIndexOf(92);
         if (slash < 0) {
            slash = 0;
         } else {
            ++slash;
         }

         items[i + 3] = Resources.fontNames[i].substring(slash, dot);
         // Preselects the entry whose code matches the active fontId. The three fixed rows come
         // first, hence the + 3.
         if (Resources.fontIds[i] == fontId) {
            selected = i + 3;
         }
      }

      items[Resources.fontCount + 3] = Resources.strings[4];
      // Records the row of the closing entry, because the number of fonts varies and that
      // row's index cannot be fixed in the switch.
      this.backIndex = Resources.fontCount + 3;
      this.setMenu(MENU_FONTS, items, selected);
      this.drawLabels(Resources.strings[49], Resources.strings[7], Resources.strings[8]);
      this.drawMenu();
   }

   /**
    * Rows 0 to 3 are the four code pages and row 4 goes back. The cursor starts on the active code
    * page.
    */
   private void showCodePageMenu() {
      Resources.showLoading();
      String[] items = new String[5];
      items[0] = Resources.strings[94];
      items[1] = Resources.strings[95];
      items[2] = Resources.strings[96];
      items[3] = Resources.strings[97];
      items[4] = Resources.strings[4];
      this.setMenu(MENU_CODE_PAGE, items, codePage);
      this.drawLabels(Resources.strings[27], Resources.strings[7], Resources.strings[8]);
      this.drawMenu();
   }

   /**
    * Replaces one row's text and redraws the menu. The cursor line is drawn once before the change
    * and once more inside drawMenu.
    */
   private void setMenuItem(int index, String text) {
      Resources.drawCursorLine();
      menuItems[index] = text;
      this.drawMenu();
   }

   /**
    * Runs before going from a menu back to the page. If the font id, code page, case, inversion or
    * transliteration differ from the renderer's current style, it releases the renderer and builds
    * a new font. It then re-applies the style when needsRedraw is set and saves the options. With
    * no book open it starts opening an empty path and returns false, so callers skip the redraw.
    */
   private boolean prepareFile() {
      Resources.showLoading();
      FontBase style = null;
      this.pageImage = null;
      this.pageExtImage = null;
      this.pageGraphics = null;
      if (fontId != this.renderer.style.fontId || this.renderer.style.codePage != codePage || this.renderer.style.upperCase != upperCase || this.renderer.style.inverted != invertText || this.renderer.style.transliterate != transliterate) {
         Resources.showMessage(Resources.strings[50]);
         this.renderer.release();
         style = Resources.createFont(Resources.findFontIndex(fontId), upperCase, codePage);
         this.needsRedraw = true;
      }

      // When only layout options changed, style is still null here and is passed to setStyle as it
      // is. Errors from setStyle are ignored, and the bookmarks are written either way.
      if (this.needsRedraw) {
         try {
            this.renderer.setStyle(style);
         } catch (Exception e) {
            ;
         }

         this.saveBookmarks();
      }

      this.saveOptions(false);
      if (book == null) {
         this.openFile("");
         return false;
      } else {
         return true;
      }
   }

   /**
    * Turns the highlighted file row, 4 rows below the fixed entries, into a path. At a drive root
    * the listed name is used alone, and elsewhere currentDir is put in front.
    */
   private String selectedName() {
      return !Resources.isDriveRoot() ? Resources.currentDir + Resources.fileNames[scrollOffset + selectedIndex - 4] : Resources.fileNames[scrollOffset + selectedIndex - 4];
   }

   /**
    * Called on each worker pass while a page render is still running. A new up or down key aborts
    * it and restarts the move at step 0 in that key's direction, with repeatCount raised so the
    * jump grows. Select or back cancels the render, remembers pageEnd as the last position and
    * redraws from offset 0. Bookmark row 7 can then return to the remembered spot.
    */
   private void checkCancel() {
      if (this.inputPending) {
         this.renderer.abort();
         this.subState = 0;
         this.inputPending = false;
         if (this.pendingKey == CMD_DOWN) {
            this.state = STATE_NEXT_PAGE;
         }

         if (this.pendingKey == CMD_UP) {
            this.state = STATE_PREV_PAGE;
         }

         ++this.repeatCount;
      }

      if (this.pendingKey == CMD_SELECT || this.pendingKey == CMD_BACK) {
         Resources.showMessage(Resources.strings[115]);
         this.pendingKey = CMD_NONE;
         this.renderer.abort();
         this.subState = 0;
         this.state = STATE_REDRAW;
         this.repeatCount = 0;
         this.repeatDeadline = System.currentTimeMillis();
         this.savedOffset = pageEnd;
         currentOffset = 0;
         pageEnd = 0;
      }

   }

   /**
    * Worker loop. Each pass reads the state under lock and handles one step of it. Breaking out of
    * the state switch, from STATE_OPEN or after subState 0 of the open, falls through to the
    * file-opening code at the end of the loop body. Any exception ends in showError.
    */
   public final void run() {
      while(!this.exiting) {
         this.ticker.waitTimeout(POLL_MS);

         try {
            int currentState;
            synchronized(this.lock) {
               currentState = this.state;
            }

            // Auto-advance only survives reading and the page-move states. Entering
            // any other state cancels the selected speed.
            if (currentState != STATE_READING && currentState != STATE_NEXT_PAGE && currentState != STATE_REDRAW && currentState != STATE_PREV_PAGE) {
               timerIndex = 0;
            }

            switch(currentState) {
               case STATE_READING:
                  Resources.checkTimers();
                  // A pending status message expires by redrawing the current page (STATE_REDRAW),
                  // which clears the message from the screen.
                  if (this.messageDeadline != 0L && this.messageDeadline < System.currentTimeMillis()) {
                     this.state = STATE_REDRAW;
                     this.subState = 0;
                     this.ticker.signal();
                     this.messageDeadline = 0L;
                     continue;
                  }

                  // When the auto-advance deadline passes, the next page is started and the
                  // deadline is rearmed for a full period.
                  if (timerIndex != 0 && this.timerDeadline != 0L && this.timerDeadline < System.currentTimeMillis()) {
                     this.state = STATE_NEXT_PAGE;
                     this.subState = 0;
                     this.ticker.signal();
                     this.armTimer();
                     continue;
                  }

                  // The status bar is refreshed at most once per STATUS_DELAY and only when
                  // barPosition is nonzero. barPosition 1 puts the bar at the top and 2 puts it at the
                  // bottom.
                  if (this.nextStatusTime < System.currentTimeMillis() && barPosition != 0) {
                     this.drawStatusBar();
                     if (barPosition == 1) {
                        this.barBuffer.blitToScreen(0, 0);
                     } else {
                        this.barBuffer.blitToScreen(0, screenHeight - statusBarHeight);
                     }
                  }

                  switch(this.pendingKey) {
                     // Any manual page move also restarts the auto-advance period. Up at offset 0
                     // does nothing except clear the key.
                     case CMD_UP:
                        this.armTimer();
                        if (currentOffset > 0) {
                           this.state = STATE_PREV_PAGE;
                           this.subState = 0;
                           this.ticker.signal();
                        }

                        this.pendingKey = CMD_NONE;
                        continue;
                     case CMD_DOWN:
                        this.armTimer();
                        this.state = STATE_NEXT_PAGE;
                        this.subState = 0;
                        this.ticker.signal();
                        this.pendingKey = CMD_NONE;
                        continue;
                     case CMD_SELECT:
                        this.needsRedraw = false;
                        this.showMainMenu(0);
                        this.pendingKey = CMD_NONE;
                        continue;
                     case CMD_BACK:
                        this.needsRedraw = false;
                        this.showBookmarks(true);
                        this.pendingKey = CMD_NONE;
                        continue;
                     case CMD_INFO:
                        this.state = STATE_INFO;
                        this.ticker.signal();
                        this.pendingKey = CMD_NONE;
                        continue;
                     case CMD_GOTO:
                        this.showBookmarks(true);
                        this.pendingKey = CMD_NONE;
                        // The dialog is pre-filled with the 1-based page number, which is
                        // pageEnd / 128 + 1. For example, offset 300 is page 3.
                        Resources.showDialog(Resources.strings[55], TextField.NUMERIC, String.valueOf(pageEnd / 128 + 1), (byte)0);
                        continue;
                     default:
                        continue;
                  }
               // page forward, page back and redraw of the current page
               case STATE_NEXT_PAGE:
               case STATE_PREV_PAGE:
               // Step 0 moves the offsets by the repeat jump and starts the render. Step 1 waits
               // for the renderer to be idle before starting it. Step 2 waits for the render to
               // finish and shows the slot, with checkCancel polled in between.
               case STATE_REDRAW: {
                  this.messageDeadline = 0L;
                  lastInputTime = System.currentTimeMillis();
                  switch(this.subState) {
                     case 0: {
                        this.inputPending = false;
                        this.opStart = System.currentTimeMillis();
                        // (repeatCount + 2) / 3 whole 128-byte pages. repeatCount 0 gives 0, so a
                        // single press moves only through the renderer. Counts 1 and 2 give 128, 4
                        // gives 256, and 10 gives 512.
                        int step = (this.repeatCount + 2) / 3 * 128;
                        switch(this.state) {
                           case STATE_NEXT_PAGE:
                              currentOffset += step;
                              pageEnd += step;
                              // Forward jumps are clamped to the book length, and backward jumps
                              // stop at 0.
                              if (pageEnd > book.length) {
                                 pageEnd = book.length;
                              }

                              if (currentOffset > book.length) {
                                 currentOffset = book.length;
                              }

                              if (this.repeatCount != 0) {
                                 Resources.showMessage(Resources.strings[57] + (currentOffset / 128 + 1));
                                 this.announce = false;
                              }
                              break;
                           case STATE_PREV_PAGE:
                              currentOffset -= step;
                              pageEnd -= step;
                              if (currentOffset < 0) {
                                 currentOffset = 0;
                              }

                              if (pageEnd < 0) {
                                 pageEnd = 0;
                              }

                              if (this.repeatCount != 0) {
                                 Resources.showMessage(Resources.strings[57] + (pageEnd / 128 + 1));
                                 this.announce = false;
                              }
                              break;
                           default:
                              break;
                        }

                        // An unfinished render is aborted, so the shared code below only starts
                        // the new one once the renderer reports idle.
                        this.subState = 1;
                        if (!this.renderer.isIdle()) {
                           this.renderer.abort();
                        }
                        break;
                     }
                     case 1:
                        break;
                     case 2: {
                        if (this.renderer.isIdle()) {
                           // The finished slot's start and end become the shown page. When a
                           // status bar is enabled, it is drawn into the slot at the top or the
                           // bottom before the blit.
                           currentOffset = this.renderer.slotStart[this.renderer.currentSlot];
                           pageEnd = this.renderer.slotEnd[this.renderer.currentSlot];
                           if (barPosition != 0) {
                              this.renderer.slotGraphics[this.renderer.currentSlot].setClip(0, 0, screenWidth, screenHeight);
                              if (barPosition == 1) {
                                 this.renderer.slotGraphics[this.renderer.currentSlot].drawImage(this.barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                              } else {
                                 this.renderer.slotGraphics[this.renderer.currentSlot].drawImage(this.barImage, 0, screenHeight - statusBarHeight, Graphics.TOP | Graphics.LEFT);
                              }
                           }

                           this.renderer.slotExtImages[this.renderer.currentSlot].blitToScreen(0, 0);
                           // The shown position is written to the progress file after every
                           // completed move.
                           this.saveProgress();
                           // The renderer is then started on the neighbouring offset in the
                           // direction of travel, and its result is ignored.
                           switch(this.state) {
                              case STATE_NEXT_PAGE:
                              case STATE_REDRAW:
                                 this.renderer.goForward(pageEnd);
                                 break;
                              case STATE_PREV_PAGE:
                                 this.renderer.goBackward(currentOffset);
                                 break;
                              default:
                                 break;
                           }

                           this.state = STATE_READING;
                           this.pendingKey = CMD_NONE;
                           this.ticker.signal();
                           this.announce = true;
                           this.timerDeadline += System.currentTimeMillis() - this.opStart;
                           continue;
                        }

                        // While the render runs, any progress the book reports is drawn as a bar.
                        int remaining = book.getProgress();
                        if (remaining >= 0) {
                           Resources.showProgress(remaining, -1, 0);
                        }

                        this.checkCancel();
                        continue;
                     }
                     default:
                        continue;
                  }

                  // The plain page message is shown at most once per move. It needs announce to
                  // still be true, and a render must have been started that reported a move.
                  boolean announcePage = this.announce;
                  if (this.renderer.isIdle()) {
                     this.subState = 2;
                     this.ticker.signal();
                     boolean moved = false;
                     switch(this.state) {
                        case STATE_NEXT_PAGE:
                           moved = this.renderer.goForward(pageEnd);
                           break;
                        case STATE_PREV_PAGE:
                           moved = this.renderer.goBackward(currentOffset);
                           break;
                        case STATE_REDRAW:
                           // A redraw lays out the page starting at currentOffset, with pageEnd
                           // reset to it first.
                           pageEnd = currentOffset;
                           moved = this.renderer.goForward(currentOffset);
                           break;
                        default:
                           break;
                     }

                     if (!moved) {
                        announcePage = false;
                     }
                  } else {
                     this.checkCancel();
                  }

                  if (announcePage) {
                     Resources.showMessage(Resources.strings[57]);
                  }

                  this.announce = false;
                  continue;
               }
               // menus
               case STATE_MENU: {
                  Resources.checkTimers();
                  switch(this.pendingKey) {
                     case CMD_UP:
                        // In the file browser the scrolled name and the marquee position are reset
                        // before the cursor leaves the row.
                        if (this.subState == MENU_FILES) {
                           marqueeOffset = 0;
                           Resources.drawSelectedRow(true);
                        }

                        if (selectedIndex > 0) {
                           this.setCursorRow(selectedIndex - 1);
                        } else if (scrollOffset > 0) {
                           --scrollOffset;

                           for(int i = 0; i < visibleRows - 1 && scrollOffset > 0; ++i) {
                              --scrollOffset;
                              ++selectedIndex;
                           }

                           this.drawMenu();
                        } else {
                           // At the very first item the cursor wraps to the last item, with the
                           // list scrolled so that item is on the last visible row. With 3 items
                           // and 5 rows that is scroll 0 and cursor 2.
                           scrollOffset = menuItems.length - visibleRows;
                           if (scrollOffset < 0) {
                              scrollOffset = 0;
                           }

                           selectedIndex = visibleRows - 1;
                           if (selectedIndex > menuItems.length - 1) {
                              selectedIndex = menuItems.length - 1;
                           }

                           this.drawMenu();
                        }

                        this.pendingKey = CMD_NONE;
                        break;
                     case CMD_DOWN:
                        if (this.subState == MENU_FILES) {
                           marqueeOffset = 0;
                           Resources.drawSelectedRow(true);
                        }

                        if (selectedIndex < visibleRows - 1) {
                           if (selectedIndex + scrollOffset < menuItems.length - 1) {
                              this.setCursorRow(selectedIndex + 1);
                           } else {
                              scrollOffset = 0;
                              selectedIndex = 0;
                              this.drawMenu();
                           }
                        } else if (scrollOffset + selectedIndex < menuItems.length - 1) {
                           ++scrollOffset;

                           for(int i = 0; i < visibleRows - 1 && scrollOffset < menuItems.length - visibleRows; ++i) {
                              ++scrollOffset;
                              --selectedIndex;
                           }

                           this.drawMenu();
                        } else {
                           scrollOffset = 0;
                           selectedIndex = 0;
                           this.drawMenu();
                        }

                        this.pendingKey = CMD_NONE;
                        break;
                     // CMD_INFO, from key 5, acts as select inside menus.
                     case CMD_SELECT:
                     case CMD_INFO:
                        switch(this.subState) {
                           case MENU_MAIN:
                              // Main menu rows: 0 files, 1 options, 2 bookmarks, 3 help text, 4
                              // back to the page, 5 exit.
                              switch(scrollOffset + selectedIndex) {
                                 case 0:
                                    this.showFileBrowser();
                                    break;
                                 case 1:
                                    this.showOptionsMenu(0);
                                    break;
                                 case 2:
                                    this.showBookmarks(false);
                                    break;
                                 case 3:
                                    // The help text is opened whether or not a book was open, so
                                    // prepareFile's result is not needed here.
                                    this.prepareFile();
                                    this.openFile("resource:res/rmhelp.txt");
                                    break;
                                 case 4:
                                    if (this.prepareFile()) {
                                       this.state = STATE_REDRAW;
                                       this.subState = 0;
                                       this.ticker.signal();
                                    }
                                    break;
                                 case 5:
                                    requestExit();
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           case MENU_FILES: {
                              // Fixed rows open the dialogs for a file name (type 1), a download
                              // address (type 2) or a search query (type 5). The separator row
                              // does nothing.
                              if (scrollOffset + selectedIndex == 0) {
                                 Resources.showDialog(Resources.strings[53], TextField.URL, "", (byte)1);
                                 break;
                              }

                              if (scrollOffset + selectedIndex == 1) {
                                 Resources.showDialog(Resources.strings[54], TextField.URL, "", (byte)2);
                                 break;
                              }

                              if (scrollOffset + selectedIndex == 2) {
                                 Resources.showDialog(Resources.strings[105], TextField.URL, "", (byte)5);
                                 break;
                              }

                              if (scrollOffset + selectedIndex == 3) {
                                 break;
                              }

                              int index = scrollOffset + selectedIndex - 4;
                              this.selectedFolderName = "";
                              if (Resources.fileNames[index].equals(Resources.dotEntry)) {
                                 Resources.currentDir = ".";
                                 this.showFileBrowser();
                                 break;
                              }

                              if (Resources.fileNames[index].equals(Resources.rootEntry)) {
                                 Resources.currentDir = "4:\\";
                                 this.showFileBrowser();
                                 break;
                              }

                              // Folder entries begin with a backslash. Choosing one goes into that
                              // folder, and the folder's name is appended with a trailing
                              // backslash.
                              if (Resources.fileNames[index].startsWith("\\")) {
                                 // Going up from a drive root or from the "4:\\" directory leads
                                 // to "a:\\", with the special entry just left remembered for
                                 // preselection. Anywhere else the last path segment is cut off.
                                 // For example, "a:\\books\\sci\\" becomes "a:\\books\\" with
                                 // "\\sci" preselected, and "books\\" becomes "." with "\\books"
                                 // preselected.
                                 if (Resources.fileNames[index].equals("\\..")) {
                                    if (Resources.isDriveRoot()) {
                                       this.selectedFolderName = Resources.dotEntry;
                                       Resources.currentDir = "a:\\";
                                    } else if (Resources.currentDir.equals("4:\\")) {
                                       this.selectedFolderName = Resources.rootEntry;
                                       Resources.currentDir = "a:\\";
                                    } else {
                                       int separator = Resources.currentDir.lastIndexOf(92, Resources.currentDir.length() - 2);
                                       if (separator == -1) {
                                          this.selectedFolderName = "\\" + Resources.currentDir.substring(0, Resources.currentDir.length() - 1);
                                          Resources.currentDir = ".";
                                       } else {
                                          this.selectedFolderName = Resources.currentDir.substring(separator, Resources.currentDir.length() - 1);
                                          Resources.currentDir = Resources.currentDir.substring(0, separator + 1);
                                       }
                                    }
                                 } else if (Resources.isDriveRoot()) {
                                    Resources.currentDir = Resources.fileNames[index].substring(1) + "\\";
                                 } else {
                                    Resources.currentDir = Resources.currentDir + Resources.fileNames[index].substring(1) + "\\";
                                 }

                                 this.showFileBrowser();
                                 break;
                              }

                              // Any other row is a file, which is opened after the current book's
                              // state is saved.
                              this.prepareFile();
                              this.openFile(this.selectedName());
                              break;
                           }
                           case MENU_OPTIONS:
                              switch(scrollOffset + selectedIndex) {
                                 case 0:
                                    this.showFontMenu();
                                    break;
                                 case 1:
                                    this.showTextFormatMenu();
                                    break;
                                 case 2:
                                    this.showLayoutMenu();
                                    break;
                                 case 3:
                                    this.showCodePageMenu();
                                    break;
                                 case 4:
                                    this.showSpeedMenu(0);
                                    break;
                                 case 5:
                                    backlightOn = !backlightOn;
                                    this.setMenuItem(5, Resources.toggleLabel(Resources.strings[16], backlightOn));
                                    Resources.setLight(backlightOn);
                                    break;
                                 case 6:
                                    // Cycles in steps of 5 and goes back to 0 once it passes 20. A
                                    // loaded value such as 3 steps 8, 13, 18, then 0.
                                    autoOffMinutes = (byte)(autoOffMinutes + 5);
                                    if (autoOffMinutes > 20) {
                                       autoOffMinutes = 0;
                                    }

                                    if (autoOffMinutes != 0) {
                                       this.setMenuItem(6, Resources.strings[17] + autoOffMinutes);
                                       break;
                                    }

                                    this.setMenuItem(6, Resources.strings[17] + Resources.strings[89]);
                                    break;
                                 case 7:
                                    // The reminder cycles 0, 10 ... 60 and back to 0. Restarting
                                    // lastReminderTime makes the new interval count from now.
                                    lastReminderTime = System.currentTimeMillis();
                                    reminderMinutes = (byte)(reminderMinutes + 10);
                                    if (reminderMinutes > 60) {
                                       reminderMinutes = 0;
                                    }

                                    if (reminderMinutes != 0) {
                                       this.setMenuItem(7, Resources.strings[18] + reminderMinutes);
                                       break;
                                    }

                                    this.setMenuItem(7, Resources.strings[18] + Resources.strings[89]);
                                    break;
                                 case 8:
                                    this.showMainMenu(1);
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           case MENU_BOOKMARKS:
                              switch(scrollOffset + selectedIndex) {
                                 case 0:
                                    Resources.showDialog(Resources.strings[55], TextField.NUMERIC, String.valueOf(pageEnd / 128 + 1), (byte)0);
                                    break;
                                 case 1:
                                    Resources.showDialog(Resources.strings[56], TextField.URL, this.searchText, (byte)4);
                                    break;
                                 // Select on a slot row saves the current offset there and returns
                                 // to the page. Back on the same row restores it instead.
                                 case 2:
                                 case 3:
                                 case 4:
                                 case 5:
                                 case 6:
                                    this.saveBookmark(scrollOffset + selectedIndex - 2);
                                    if (this.prepareFile()) {
                                       this.state = STATE_REDRAW;
                                       this.subState = 0;
                                       this.ticker.signal();
                                    }
                                    break;
                                 case 7:
                                    this.restoreLast();
                                    break;
                                 case 8:
                                    this.showMainMenu(2);
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           case MENU_FONTS:
                              switch(scrollOffset + selectedIndex) {
                                 case 0:
                                    // upperCase is kept at 0 or 1, the range loadOptions accepts.
                                    // The new font is only built when prepareFile runs on leaving
                                    // the menus.
                                    if (upperCase != 0) {
                                       upperCase = 0;
                                    } else {
                                       upperCase = 1;
                                    }

                                    this.setMenuItem(0, Resources.toggleLabel(Resources.strings[99], upperCase != 0));
                                    this.needsRedraw = true;
                                    break;
                                 case 1:
                                    transliterate = !transliterate;
                                    this.setMenuItem(1, Resources.toggleLabel(Resources.strings[108], !transliterate));
                                    this.needsRedraw = true;
                                    break;
                                 case 2:
                                    break;
                                 default:
                                    if (scrollOffset + selectedIndex == this.backIndex) {
                                       this.showOptionsMenu(0);
                                       break;
                                    }

                                    // Any row other than the closing one and the first three
                                    // selects that font's id. The offset of 3 skips the
                                    // fixed rows.
                                    fontId = Resources.fontIds[scrollOffset + selectedIndex - 3];
                                    this.showOptionsMenu(0);
                                    break;
                              }
                              break;
                           case MENU_TEXT_FORMAT:
                              switch(scrollOffset + selectedIndex) {
                                 case 0:
                                    joinLines = !joinLines;
                                    this.setMenuItem(0, Resources.toggleLabel(Resources.strings[36], joinLines));
                                    this.needsRedraw = true;
                                    break;
                                 case 1:
                                    trimSpaces = !trimSpaces;
                                    this.setMenuItem(1, Resources.toggleLabel(Resources.strings[37], trimSpaces));
                                    this.needsRedraw = true;
                                    break;
                                 case 2:
                                    joinHyphens = !joinHyphens;
                                    this.setMenuItem(2, Resources.toggleLabel(Resources.strings[38], joinHyphens));
                                    this.needsRedraw = true;
                                    break;
                                 case 3:
                                    hyphenate = !hyphenate;
                                    this.setMenuItem(3, Resources.toggleLabel(Resources.strings[39], hyphenate));
                                    this.needsRedraw = true;
                                    break;
                                 case 4:
                                    justify = !justify;
                                    this.setMenuItem(4, Resources.toggleLabel(Resources.strings[40], justify));
                                    this.needsRedraw = true;
                                    break;
                                 case 5:
                                    // Line spacing cycles through -2..3. loadOptions accepts the same
                                    // range, but falls back to 0 for out-of-range values rather
                                    // than to the default of 1.
                                    lineSpacing = (byte)(lineSpacing + 1);
                                    if (lineSpacing > 3) {
                                       lineSpacing = -2;
                                    }

                                    this.setMenuItem(5, Resources.strings[41] + lineSpacing);
                                    this.needsRedraw = true;
                                    break;
                                 case 6:
                                    breakSentences = !breakSentences;
                                    this.setMenuItem(6, Resources.toggleLabel(Resources.strings[42], breakSentences));
                                    this.needsRedraw = true;
                                    break;
                                 case 7:
                                    this.showOptionsMenu(1);
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           case MENU_LAYOUT:
                              switch(scrollOffset + selectedIndex) {
                                 case 0:
                                    showScrollBar = !showScrollBar;
                                    this.setMenuItem(0, Resources.toggleLabel(Resources.strings[44], showScrollBar));
                                    this.needsRedraw = true;
                                    break;
                                 case 1:
                                    // barPosition cycles through 0, 1 and 2. 0 hides the status bar,
                                    // 1 draws it at the top and 2 draws it at the bottom.
                                    barPosition = (byte)(barPosition + 1);
                                    if (barPosition > 2) {
                                       barPosition = 0;
                                    }

                                    this.setMenuItem(1, Resources.barPositionLabel());
                                    this.needsRedraw = true;
                                    break;
                                 case 2:
                                    leftMargin = !leftMargin;
                                    this.setMenuItem(2, Resources.toggleLabel(Resources.strings[46] + new String(ELLIPSIS_GLYPH), leftMargin));
                                    this.needsRedraw = true;
                                    break;
                                 case 3:
                                    topMargin = !topMargin;
                                    this.setMenuItem(3, Resources.toggleLabel(Resources.strings[46] + new String(downArrow), topMargin));
                                    this.needsRedraw = true;
                                    break;
                                 case 4:
                                    invertText = !invertText;
                                    this.setMenuItem(4, Resources.toggleLabel(Resources.strings[47], invertText));
                                    this.needsRedraw = true;
                                    break;
                                 case 5:
                                    this.showOptionsMenu(2);
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           case MENU_CODE_PAGE:
                              // Rows 0..3 select a code page. This is the same 0..3 range that
                              // loadOptions and loadBookmarks accept.
                              if (scrollOffset + selectedIndex < 4) {
                                 // The new code page takes effect through prepareFile, which sees
                                 // that it differs from the renderer's style.
                                 codePage = (byte)(scrollOffset + selectedIndex);
                                 this.needsRedraw = true;
                                 this.showOptionsMenu(3);
                                 break;
                              }

                              this.showOptionsMenu(3);
                              break;
                           case MENU_SPEEDS: {
                              int index = scrollOffset + selectedIndex;
                              if (index < 3) {
                                 // Adding 100 past 2000 wraps to 100. For example, 2000 becomes
                                 // 2100, which is reset to 100.
                                 speeds[index] += 100;
                                 if (speeds[index] > 2000) {
                                    speeds[index] = 100;
                                 }

                                 this.setMenuItem(index, Resources.strings[80] + (index + 1) + Resources.strings[81] + speeds[index]);
                                 break;
                              }

                              this.showOptionsMenu(4);
                              break;
                           }
                           default:
                              break;
                        }
                        break;
                     case CMD_BACK:
                        switch(this.subState) {
                           // Back from the main menu returns to the page, but only if a book is
                           // open.
                           case MENU_MAIN:
                              if (this.prepareFile()) {
                                 this.state = STATE_REDRAW;
                                 this.subState = 0;
                                 this.ticker.signal();
                              }
                              break;
                           case MENU_FILES:
                              this.showMainMenu(0);
                              break;
                           case MENU_OPTIONS:
                              this.showMainMenu(1);
                              break;
                           case MENU_BOOKMARKS:
                              if (this.softRight) {
                                 this.leaveBookmarkMenu();
                                 break;
                              }

                              // In the bookmarks menu, rows 2..6 are the five slots and row 7 is
                              // the last saved position. The right soft key (softRight) skips
                              // straight to leaveBookmarkMenu.
                              if (scrollOffset + selectedIndex >= 2 && scrollOffset + selectedIndex <= 6) {
                                 if (this.prepareFile()) {
                                    this.restoreBookmark(scrollOffset + selectedIndex - 2);
                                 }
                                 break;
                              }

                              if (scrollOffset + selectedIndex == 7) {
                                 if (this.prepareFile()) {
                                    this.restoreLast();
                                 }
                                 break;
                              }

                              this.leaveBookmarkMenu();
                              break;
                           case MENU_FONTS:
                              this.showOptionsMenu(0);
                              break;
                           case MENU_TEXT_FORMAT:
                              this.showOptionsMenu(1);
                              break;
                           case MENU_LAYOUT:
                              this.showOptionsMenu(2);
                              break;
                           case MENU_CODE_PAGE:
                              this.showOptionsMenu(3);
                              break;
                           case MENU_SPEEDS:
                              this.showOptionsMenu(4);
                              break;
                           default:
                              break;
                        }
                        break;
                     // Delete only applies to a file row in the browser. It asks for confirmation
                     // with dialog type 7, naming the file between strings[113] and strings[114].
                     case CMD_DELETE: {
                        int index = scrollOffset + selectedIndex - 4;
                        if (this.subState == MENU_FILES && index >= 0) {
                           Resources.showDialog(Resources.strings[112], 4, Resources.strings[113] + Resources.fileNames[index] + Resources.strings[114], (byte)7);
                        }

                        this.pendingKey = CMD_NONE;
                        break;
                     }
                     default:
                        break;
                  }

                  // Whatever the key, it is consumed here, and the highlighted file name is
                  // redrawn in its normal form after any move.
                  this.pendingKey = CMD_NONE;
                  if (this.subState == MENU_FILES) {
                     Resources.drawSelectedRow(false);
                  }

                  Thread.yield();
                  continue;
               }
               // start-up: load the font and the options
               case STATE_INIT:
                  if (this.wideScreen) {
                     font = new BitmapFont("resource:res/" + Resources.strings[86] + ".fnt", (byte)0, false, (byte)0, false);
                     // The page panel leaves a 38-pixel column for buttons, plus 7 more pixels on
                     // wide screens.
                     contentWidth = screenWidth - 38 - 7;
                     buttonWidth = 39;
                  } else {
                     font = new BitmapFont("resource:res/" + Resources.strings[84] + ".fnt", (byte)0, false, (byte)0, false);
                     contentWidth = screenWidth - 38;
                     buttonWidth = 32;
                  }

                  // Rows that fit below the title band, each one line plus a pixel. For example,
                  // height 176 and lineHeight 10 give (176 - 21) / 11 = 14.
                  visibleRows = (screenHeight - 11 - font.lineHeight) / (font.lineHeight + 1);
                  Resources.collectGarbageIfLow();
                  Resources.initFonts(font);
                  // options.dat is written with true when a book starts opening and with false
                  // once it has opened. A saved true therefore means the last opening never
                  // finished, and the help text is opened instead of that path.
                  if (this.loadOptions()) {
                     currentPath = "resource:res/rmhelp.txt";
                  }

                  Resources.collectGarbageIfLow();
                  this.renderer = new PageRenderer(screenWidth, screenHeight);
                  this.state = STATE_OPEN;
                  this.subState = 0;
                  this.ticker.signal();
                  // Commands are only handled from here on, once the renderer exists.
                  this.setCommandListener(this);
                  break;
               case STATE_OPEN:
                  break;
               // download
               case STATE_DOWNLOAD:
                  lastInputTime = System.currentTimeMillis();
                  switch(this.subState) {
                     case 0:
                        Resources.showMessage(Resources.strings[102]);
                        this.renderer.pause();
                        // The target file may be the open book, so the book and its progress file
                        // are closed before it is deleted.
                        if (book != null) {
                           book.close();
                           book = null;
                        }

                        if (this.progressFile != null) {
                           this.progressFile.close();
                           this.progressFile = null;
                        }

                        FileBuffer.deleteWithCompanions(this.pendingName, true);
                        if (this.clearSearch) {
                           FileBuffer.deleteWithCompanions("search.txt", true);
                        }

                        // Below 5000 bytes of free space no download is started, and nospace.txt
                        // is opened instead.
                        if (FileBuffer.availableSpace() < 5000) {
                           this.prepareFile();
                           this.openFile("resource:res/nospace.txt");
                           continue;
                        }

                        try {
                           this.renderer.startLoad(this.loadSpec, FileBuffer.open(this.pendingName), this.rawFile);
                           this.subState = 1;
                           this.lastProgress = 255;
                           continue;
                        } catch (Exception e) {
                           this.prepareFile();
                           this.openFile("resource:res/cantsave.txt");
                           continue;
                        }
                     case 1:
                        if (this.renderer.isIdle()) {
                           // Once the renderer is idle, HttpDownloader.status chooses between
                           // opening the saved file, nospace.txt or bderror.txt. Any other status
                           // leaves the state unchanged.
                           switch(HttpDownloader.status) {
                              case HttpDownloader.STATUS_OK:
                                 this.prepareFile();
                                 this.openFile(this.pendingName);
                                 continue;
                              case HttpDownloader.STATUS_NO_SPACE:
                                 this.prepareFile();
                                 this.openFile("resource:res/nospace.txt");
                                 continue;
                              case HttpDownloader.STATUS_FAILED:
                                 this.prepareFile();
                                 this.openFile("resource:res/bderror.txt");
                                 continue;
                              default:
                                 continue;
                           }
                        }

                        if (this.lastProgress != PageRenderer.progress) {
                           int messageIndex;
                           // The message depends on the load's progress. Progress 0 shows the
                           // connecting text, skipping up to the resume offset shows the skipping
                           // text, and anything else shows the receiving text.
                           if (PageRenderer.progress == 0) {
                              messageIndex = 102;
                           } else if (PageRenderer.skipping) {
                              messageIndex = 103;
                           } else {
                              messageIndex = 58;
                           }

                           Resources.showMessage(Resources.strings[messageIndex]);
                           Resources.showProgress(PageRenderer.progress, PageRenderer.loadedKb, PageRenderer.totalKb);
                           this.lastProgress = PageRenderer.progress;
                        }

                        // Select or back pauses the renderer and shows the cancel message. The
                        // state changes once the renderer goes idle and a status is read.
                        if (this.pendingKey != CMD_SELECT && this.pendingKey != CMD_BACK) {
                           continue;
                        }

                        Resources.showMessage(Resources.strings[115]);
                        this.renderer.pause();
                        this.pendingKey = CMD_NONE;
                        continue;
                     default:
                        continue;
                  }
               case STATE_INFO:
                  // Any key leaves the info screen by redrawing the page. Otherwise the screen is
                  // redrawn on each wake-up.
                  if (this.pendingKey != CMD_NONE) {
                     this.pendingKey = CMD_NONE;
                     this.state = STATE_REDRAW;
                     this.subState = 0;
                     this.ticker.signal();
                     continue;
                  }

                  Resources.drawInfoScreen();
                  Resources.checkTimers();
                  continue;
               // text search
               case STATE_SEARCH:
                  lastInputTime = System.currentTimeMillis();
                  switch(this.subState) {
                     case 0:
                        Resources.showMessage(Resources.strings[59]);
                        this.subState = 1;
                        this.lastProgress = 255;
                        continue;
                     case 1:
                        if (this.renderer.isIdle()) {
                           // A negative position means no hit. The next search then starts from
                           // the beginning, and the page is redrawn where it was.
                           if (this.renderer.searchPosition < 0) {
                              this.searchIndex = 0;
                              Resources.showMessage(Resources.strings[60]);
                              Resources.pause(1000);
                              this.state = STATE_REDRAW;
                              this.subState = 0;
                              this.ticker.signal();
                              continue;
                           }

                           // searchIndex keeps the hit's offset, which is nonzero. That makes
                           // the next search of the same text continue past this hit.
                           this.searchIndex = this.renderer.searchPosition;
                           currentOffset = this.renderer.searchPosition;
                           this.state = STATE_REDRAW;
                           this.subState = 0;
                           this.ticker.signal();
                           continue;
                        }

                        if (this.lastProgress != PageRenderer.progress) {
                           Resources.showProgress(PageRenderer.progress, -1, 0);
                           this.lastProgress = PageRenderer.progress;
                        }

                        // Each waiting pass is slowed by 500 ms on top of the wake-up wait.
                        Resources.pause(500);
                        if (this.pendingKey != CMD_SELECT && this.pendingKey != CMD_BACK) {
                           continue;
                        }

                        this.renderer.pause();
                        this.state = STATE_REDRAW;
                        this.subState = 0;
                        this.ticker.signal();
                        this.pendingKey = CMD_NONE;
                        continue;
                     default:
                        continue;
                  }
               // delete the selected file
               case STATE_DELETE: {
                  // The row under the cursor when deletion was confirmed, 4 below the fixed rows.
                  int index = scrollOffset + selectedIndex - 4;
                  this.serviceRepaints();
                  Resources.pause(100);
                  Resources.showMessage(Resources.strings[52]);
                  System.out.println("CurrentFileName" + currentPath);
                  System.out.println("Common.FileList[index]" + Resources.fileNames[index]);
                  // If the upper-cased path of the open book ends with the listed name, the book
                  // and its progress file are closed before deleting, so the file is not held
                  // open.
                  if (currentPath.toUpperCase().endsWith(Resources.fileNames[index])) {
                     System.out.println("Possibly deleting curent file, closing...");
                     this.renderer.pause();
                     if (book != null) {
                        book.close();
                        this.progressFile.close();
                        book = null;
                        this.progressFile = null;
                     }

                     Resources.collectGarbageIfLow();
                  }

                  FileBuffer.deleteWithCompanions(this.selectedName(), true);
                  Resources.reloadFileList();
                  this.state = STATE_MENU;
                  this.showFileBrowser();
                  continue;
               }
               // Set by the go-to dialog after it has computed currentOffset. The page is redrawn
               // there if a book is open.
               case STATE_GOTO:
                  if (this.prepareFile()) {
                     this.state = STATE_REDRAW;
                     this.subState = 0;
                     this.ticker.signal();
                  }

                  continue;
               // Set by the find dialog. The search starts only when a book is open.
               case STATE_FIND:
                  if (this.prepareFile()) {
                     this.state = STATE_SEARCH;
                     this.subState = 0;
                     this.ticker.signal();
                     this.renderer.startSearch(this.searchText, this.searchIndex);
                  }

                  continue;
               default:
                  continue;
            }

            // open the file in currentPath
            switch(this.subState) {
               case 0:
                  // The loading message is skipped while the title image is still up.
                  if (this.splashStart == 0L) {
                     Resources.showMessage(Resources.strings[51]);
                  }

                  Resources.collectGarbageIfLow();
                  this.searchText = "";
                  // At start-up only, a saved path containing "STORAGE\\" is tried without
                  // everything up to and including that marker. For example, "...STORAGE\\a.txt"
                  // becomes "a.txt", but only if that file exists.
                  if (this.splashStart != 0L) {
                     int storageIndex = currentPath.indexOf("STORAGE\\");
                     if (storageIndex >= 0) {
                        String storagePath = currentPath.substring(storageIndex + 8);
                        if (FileBuffer.exists(storagePath)) {
                           currentPath = storagePath;
                        }
                     }
                  }

                  if (!ResourceStreams.isResourcePath(currentPath) && !FileBuffer.exists(currentPath)) {
                     currentPath = "resource:res/nofile.txt";
                  }

                  if (Resources.pathChanged) {
                     Resources.rememberPath(currentPath);
                  }

                  // Marks an opening in progress. The false written once it completes clears the
                  // mark, and loadOptions checks it.
                  this.saveOptions(true);
                  book = null;
                  this.progressFile = null;
                  Resources.collectGarbageIfLow();

                  // If the file cannot be read, nofile.txt is opened instead.
                  try {
                     book = ByteSource.create(currentPath);
                  } catch (Exception e) {
                     currentPath = "resource:res/nofile.txt";
                     book = ByteSource.create(currentPath);
                  }

                  // The progress file is opened before loadBookmarks, which reads from it and
                  // rewrites it.
                  this.progressFile = FileBuffer.open(ByteSource.indexPath(currentPath));
                  if (!ResourceStreams.isResourcePath(currentPath)) {
                     Resources.currentDir = FileBuffer.parentDir(currentPath);
                  }

                  this.loadBookmarks();
                  Resources.collectGarbageIfLow();
                  this.renderer.setStyle(Resources.createFont(Resources.findFontIndex(fontId), upperCase, codePage));
                  // A packed book without a usable index has it built before the first page can be
                  // shown.
                  if (book.needsIndex()) {
                     this.renderer.flush();
                  }

                  this.subState = 1;
                  break;
               case 1:
                  break;
               default:
                  continue;
            }

            // When the renderer is idle the open is complete. Options are saved without the
            // in-progress mark, and the page at the restored offset is drawn.
            if (this.renderer.isIdle()) {
               this.saveOptions(false);
               this.documentOpened = true;
               this.state = STATE_REDRAW;
               this.subState = 0;
               this.ticker.signal();
               if (this.splashStart != 0L) {
                  // keep the title screen up for at least two seconds
                  while(System.currentTimeMillis() - this.splashStart < 2000L) {
                  }

                  this.splashStart = 0L;
               }
               continue;
            }

            Resources.showMessage(Resources.strings[116]);
            int remaining = book.getProgress();
            if (remaining >= 0) {
               Resources.showProgress(remaining, -1, 0);
            }

            // Select or back during a long open cancels it and starts opening an empty path.
            if (this.pendingKey != CMD_SELECT && this.pendingKey != CMD_BACK) {
               continue;
            }

            Resources.showMessage(Resources.strings[115]);
            this.renderer.pause();
            this.openFile("");
            this.pendingKey = CMD_NONE;
         } catch (Exception e) {
            this.showError(e.toString() + "\n" + e.getMessage());
         }
      }

   }

   /**
    * Rewrites the whole progress record from the start. The current offset is at byte 1, the
    * furthest offset at byte 5, the code page at byte 9 and the five bookmarks at bytes 10 to 29.
    * Locking progressFile keeps saveProgress from writing in between, and errors are ignored.
    */
   private void saveBookmarks() {
      if (this.progressFile != null) {
         synchronized(this.progressFile) {
            try {
               // Progress file layout: the header byte 50, the current offset (int), the furthest
               // offset (int), the code page (byte), then five bookmark ints.
               this.progressFile.seek(0);
               this.progressFile.writeByte(BOOKMARK_MAGIC);
               this.progressFile.writeInt(currentOffset);
               this.progressFile.writeInt(this.savedOffset);
               this.progressFile.writeByte(codePage);
               this.progressFile.writeInt(bookmarks[0]);
               this.progressFile.writeInt(bookmarks[1]);
               this.progressFile.writeInt(bookmarks[2]);
               this.progressFile.writeInt(bookmarks[3]);
               this.progressFile.writeInt(bookmarks[4]);
            } catch (Exception e) {
               return;
            }

         }
      }
   }

   /**
    * Loads the book's position, furthest offset, code page and bookmarks. Everything is reset to 0
    * first, so with no file, a wrong header or a short read the book starts at the beginning.
    * Values read before a failure are kept. The record is then written back, which gives a new
    * book a valid header.
    */
   private void loadBookmarks() {
      bookmarks[0] = 0;
      bookmarks[1] = 0;
      bookmarks[2] = 0;
      bookmarks[3] = 0;
      bookmarks[4] = 0;
      currentOffset = 0;
      this.savedOffset = 0;
      // Bundled resource texts always start at code page 0.
      if (ResourceStreams.isResourcePath(currentPath)) {
         codePage = 0;
      }

      if (this.progressFile == null) {
         return;
      }

      synchronized(this.progressFile) {
         try {
            this.progressFile.seek(0);
            if (this.progressFile.readByte() != BOOKMARK_MAGIC) {
               throw new Exception();
            }

            currentOffset = this.progressFile.readInt();
            if (currentOffset < 0) {
               currentOffset = 0;
            }

            this.savedOffset = this.progressFile.readInt();
            codePage = this.progressFile.readByte();
            if (codePage < 0 || codePage > 3) {
               codePage = 0;
            }

            bookmarks[0] = this.progressFile.readInt();
            bookmarks[1] = this.progressFile.readInt();
            bookmarks[2] = this.progressFile.readInt();
            bookmarks[3] = this.progressFile.readInt();
            bookmarks[4] = this.progressFile.readInt();
         } catch (Exception e) {
            ;
         }

      }

      this.saveBookmarks();
   }

   /**
    * Sets every option to its default, then overwrites them from options.dat in the order
    * saveOptions writes them. A wrong header or a read failure keeps what was read so far and the
    * defaults for the rest. Out-of-range values fall back per field. Returns the in-progress mark
    * stored last.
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
      speeds[0] = 1200;
      speeds[1] = 900;
      speeds[2] = 600;
      currentPath = "resource:res/rmhelp.txt";
      boolean savedPosition = false;

      try {
         ByteSource options = FileBuffer.open("options.dat");
         if (options.readByte() != OPTIONS_MAGIC) {
            options.close();
            throw new Exception();
         }

         autoOffMinutes = options.readByte();
         if (autoOffMinutes < 0 || autoOffMinutes > 20) {
            autoOffMinutes = 10;
         }

         reminderMinutes = options.readByte();
         if (reminderMinutes < 0 || reminderMinutes > 60) {
            reminderMinutes = 30;
         }

         lineSpacing = options.readByte();
         if (lineSpacing < -2 || lineSpacing > 3) {
            lineSpacing = 0;
         }

         codePage = options.readByte();
         if (codePage < 0 || codePage > 3) {
            codePage = 0;
         }

         upperCase = options.readByte();
         if (upperCase < 0 || upperCase > 1) {
            upperCase = 0;
         }

         fontId = options.readInt();
         if (Resources.findFontIndex(fontId) == -1) {
            fontId = 3;
         }

         backlightOn = options.readBoolean();
         joinLines = options.readBoolean();
         trimSpaces = options.readBoolean();
         joinHyphens = options.readBoolean();
         hyphenate = options.readBoolean();
         showScrollBar = options.readBoolean();
         barPosition = options.readByte();
         int pathLength = options.readInt();
         // A stored path is used only when it is 1 to 254 bytes long. Otherwise the help text set
         // above stays.
         if (pathLength > 0 && pathLength < 255) {
            byte[] pathBytes = new byte[pathLength];
            options.readBytes(pathBytes, 0, pathLength);
            currentPath = new String(pathBytes, 0, pathLength);
         }

         invertText = options.readBoolean();
         transliterate = options.readBoolean();
         leftMargin = options.readBoolean();
         topMargin = options.readBoolean();
         justify = options.readBoolean();
         breakSentences = options.readBoolean();

         for(int i = 0; i < 3; ++i) {
            // Speeds below 100 are raised to 100. No upper bound is applied here.
            speeds[i] = options.readInt();
            if (speeds[i] < 100) {
               speeds[i] = 100;
            }
         }

         savedPosition = options.readBoolean();
         options.close();
      } catch (Exception e) {
         ;
      }

      currentOffset = 0;
      this.savedOffset = 0;
      Resources.setLight(backlightOn);
      return savedPosition;
   }

   /**
    * Closes the current book and its progress file before switching path, then hands the open to
    * the worker. The state change happens under lock so the worker's state read sees it whole.
    */
   private void openFile(String path) {
      Resources.showLoading();
      if (book != null) {
         this.renderer.pause();
         book.close();
         this.progressFile.close();
         book = null;
         this.progressFile = null;
      }

      currentPath = path;
      synchronized(this.lock) {
         this.state = STATE_OPEN;
         this.subState = 0;
         this.ticker.signal();
      }
   }

   /**
    * Stores the current page offset in the slot. An index outside the five slots is ignored, and
    * the record is rewritten in either case.
    */
   private void saveBookmark(int index) {
      try {
         bookmarks[index] = currentOffset;
      } catch (Exception e) {
         ;
      }

      this.saveBookmarks();
   }

   /**
    * Jumps to the slot's offset by redrawing the page from there. The progress file is updated
    * when that render completes.
    */
   private void restoreBookmark(int index) {
      currentOffset = bookmarks[index];
      this.state = STATE_REDRAW;
      this.subState = 0;
      this.ticker.signal();
   }

   /**
    * savedOffset holds the furthest offset saveProgress has recorded, or the position remembered
    * when checkCancel gave up a render.
    */
   private void restoreLast() {
      try {
         currentOffset = this.savedOffset;
         this.state = STATE_REDRAW;
         this.subState = 0;
         this.ticker.signal();
      } catch (Exception e) {
         return;
      }

   }

   /**
    * Goes back to the main menu when the bookmarks menu came from there. Otherwise it returns to
    * the page, if a book is open.
    */
   private void leaveBookmarkMenu() {
      if (this.fromMainMenu) {
         this.showMainMenu(2);
      } else if (this.prepareFile()) {
         this.state = STATE_REDRAW;
         this.subState = 0;
         this.ticker.signal();
      }

   }

   /**
    * Collects the dialog's text, trimmed, or null when there was no field. It puts the canvas back
    * on screen and reads the checkboxes only when accepted, then acts on dialogType.
    */
   private void handleDialogResult(boolean accepted) {
      String text;
      if (inputField != null) {
         text = inputField.getString();
         text = text.trim();
      } else {
         text = null;
      }

      Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
      inputField = null;
      boolean firstChecked = false;
      boolean secondChecked = false;
      if (accepted && optionsGroup != null) {
         firstChecked = optionsGroup.isSelected(0);
         if (optionsGroup.size() > 1) {
            secondChecked = optionsGroup.isSelected(1);
         }
      }

      optionsGroup = null;
      lastInputTime = System.currentTimeMillis();
      this.setCommandListener(this);
      switch(dialogType) {
         case 0:
            if (accepted) {
               try {
                  // Page numbers start at 1 and each is 128 bytes. For example, "5" gives offset
                  // 512, and 0 or a negative number gives 0. Text that is not a number is ignored.
                  currentOffset = (Integer.valueOf(text).intValue() - 1) * 128;
                  if (currentOffset < 0) {
                     currentOffset = 0;
                  }

                  this.state = STATE_GOTO;
                  this.ticker.signal();
               } catch (Exception e) {
                  ;
               }
            }

            this.repaint();
            break;
         case 1:
            if (accepted && !text.equals("")) {
               this.saveBookmarks();
               // A name with no dot that does not exist as given is tried with each entry of
               // Resources.suffixes in order, and the first existing match wins.
               if (!FileBuffer.exists(text) && text.indexOf(46) < 0) {
                  for(int i = 0; i < Resources.suffixes.length; ++i) {
                     String candidate = text + Resources.suffixes[i];
                     if (FileBuffer.exists(candidate)) {
                        text = candidate;
                        break;
                     }
                  }
               }

               Resources.pathChanged = true;
               this.prepareFile();
               this.openFile(text);
               break;
            }

            this.repaint();
            break;
         case 2:
            if (accepted && !text.equals("")) {
               this.saveBookmarks();
               // The load spec is the URL and the start offset joined by "!".
               this.loadSpec = text + "!" + offsetField.getString();
               // The suggested file name is the part after the last "/". For example, an address
               // ending in "/story.htm" suggests "story.txt".
               int slash = text.lastIndexOf(47);
               if (slash < 0) {
                  slash = 0;
               } else {
                  ++slash;
               }

               String fileName = text.substring(slash, text.length());
               if (!Resources.isNotTextFile(fileName)) {
                  // When the segment names a .txt or .htm file, anything after its first dot is
                  // replaced with ".txt". A segment with no dot is left as is.
                  int dot = fileName.indexOf(46);
                  if (dot > 0) {
                     fileName = fileName.substring(0, dot) + ".txt";
                  }
               }

               // The download then waits for the save-name dialog (type 3), whose checkboxes
               // become rawFile and clearSearch.
               Resources.showDialog(Resources.strings[61], TextField.URL, fileName, (byte)3);
               break;
            }

            this.repaint();
            break;
         case 3:
            if (accepted && !text.equals("")) {
               this.rawFile = firstChecked;
               this.clearSearch = secondChecked;
               // A new name without a dot gets ".txt" appended.
               if (!FileBuffer.exists(text) && text.indexOf(46) < 0) {
                  text = text + ".txt";
               }

               this.pendingName = text;
               Resources.pathChanged = true;
               synchronized(this.lock) {
                  this.state = STATE_DOWNLOAD;
                  this.subState = 0;
                  this.ticker.signal();
               }
            } else {
               this.repaint();
            }
            break;
         case 4: {
            String query = text.trim();
            if (accepted && !query.equals("")) {
               // Repeating the same query continues one byte past the last hit, and a new query
               // starts from the beginning.
               if (!this.searchText.equals(query)) {
                  this.searchIndex = 0;
               } else if (this.searchIndex > 0) {
                  ++this.searchIndex;
               }

               this.searchText = query;
               this.state = STATE_FIND;
               this.ticker.signal();
            }

            this.repaint();
            break;
         }
         case 5:
            if (accepted && !text.equals("")) {
               this.saveBookmarks();
               // The encoded query becomes a load request with start offset 0. The result is saved
               // as search.txt with both checkbox options off.
               this.loadSpec = "http://www.search.example/cgi-bin/hax/search.cgi/rawsearch?charset=" + Resources.strings[107] + "&string=" + CharTables.encode(text) + "!0";
               this.pendingName = "search.txt";
               this.rawFile = this.clearSearch = false;
               Resources.pathChanged = true;
               synchronized(this.lock) {
                  this.state = STATE_DOWNLOAD;
                  this.subState = 0;
                  this.ticker.signal();
               }

               this.repaint();
            }
            break;
         case 7:
            if (accepted) {
               this.state = STATE_DELETE;
               this.ticker.signal();
               this.repaint();
            }
            break;
         default:
            break;
      }

   }

   /**
    * Writes every option in the exact order loadOptions reads them, so the two must change
    * together. savePosition is written last as the in-progress mark. On any error the file is
    * closed and the save abandoned.
    */
   private void saveOptions(boolean savePosition) {
      ByteSource options = null;
      try {
         options = FileBuffer.open("options.dat");
         options.writeByte(OPTIONS_MAGIC);
         options.writeByte(autoOffMinutes);
         options.writeByte(reminderMinutes);
         options.writeByte(lineSpacing);
         options.writeByte(codePage);
         options.writeByte(upperCase);
         options.writeInt(fontId);
         options.writeBoolean(backlightOn);
         options.writeBoolean(joinLines);
         options.writeBoolean(trimSpaces);
         options.writeBoolean(joinHyphens);
         options.writeBoolean(hyphenate);
         options.writeBoolean(showScrollBar);
         options.writeByte(barPosition);
         int pathLength = currentPath.length();
         options.writeInt(pathLength);
         options.writeBytes(currentPath.getBytes(), 0, pathLength);
         options.writeBoolean(invertText);
         options.writeBoolean(transliterate);
         options.writeBoolean(leftMargin);
         options.writeBoolean(topMargin);
         options.writeBoolean(justify);
         options.writeBoolean(breakSentences);

         for(int i = 0; i < 3; ++i) {
            options.writeInt(speeds[i]);
         }

         options.writeBoolean(savePosition);
         options.close();
      } catch (Exception e) {
         if (options != null) {
            options.close();
         }
         return;
      }

   }

   /**
    * Shows an error alert with the message, then parks the worker.
    */
   private void showError(String message) {
      try {
         Alert alert = new Alert("Fatal error", message, (Image)null, AlertType.ERROR);
         // The alert stays until the user dismisses it.
         alert.setTimeout(Alert.FOREVER);
         Display.getDisplay(MIDlet1.instance).setCurrent(alert, this);
         this.alertShown = true;
      } catch (Exception e) {
         ;
      }

      // STATE_FATAL has no case in run(), so the worker does nothing further after an error.
      this.state = STATE_FATAL;
      this.ticker.signal();
   }

   /**
    * Safe to call from the worker: it only sets a flag and asks for a repaint, and paint then
    * exits on the UI thread.
    */
   public static final void requestExit() {
      exitRequested = true;
      MIDlet1.canvas.repaint();
   }

   /**
    * Order matters here. Commands are detached, options are saved if a book was ever opened, and
    * the worker is stopped and joined before the renderer is shut down and the files are closed.
    */
   public final void shutdown() {
      this.setCommandListener((CommandListener)null);
      if (this.documentOpened) {
         this.saveOptions(false);
      }

      if (this.thread != null) {
         this.exiting = true;

         try {
            this.ticker.signal();
            this.thread.join();
         } catch (Exception e) {
            ;
         }
      }

      if (this.renderer != null) {
         this.renderer.pause();
         this.renderer.shutdown();
         this.renderer = null;
      }

      if (book != null) {
         book.close();
      }

      if (this.progressFile != null) {
         this.progressFile.close();
      }

   }

   protected final void paint(Graphics graphics) {
      if (this.state != STATE_READING) {
         // In STATE_READING this does not copy the offscreen buffer, because pages are blitted
         // straight to the screen.
         graphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      // A repaint requested through requestExit ends the application. The exit menu item (row 5
      // of the main menu) uses this path.
      if (exitRequested) {
         exitRequested = false;
         MIDlet1.exit();
      }

   }

   /**
    * After the fatal alert is dismissed the canvas is shown again, and the application exits.
    */
   protected final void showNotify() {
      if (this.alertShown) {
         this.alertShown = false;
         MIDlet1.exit();
      }

   }

   /**
    * Draws the page counter, the optional auto-advance gauge and the clock into the bar image. It
    * then copies out its pixel bytes and writes them back. The gauge is up to 29 pixels long, in
    * proportion to the time left. For example, 6000 ms left of a 12000 ms period draws 29 × 6000 /
    * 12000 = 14 pixels.
    */
   private void drawStatusBar() {
      this.barBuffer.clear((byte)0);
      int charWidth;
      int lineY;
      if (this.wideScreen) {
         charWidth = 5;
         lineY = 4;
      } else {
         charWidth = 4;
         lineY = 3;
      }

      this.barGraphics.setClip(0, 0, screenWidth, statusBarHeight);
      // The speed digit is drawn left of the gauge, which starts ten character widths in.
      if (timerIndex > 0) {
         int barStart = charWidth * 10 + 2;
         int period = speeds[timerIndex - 1] * PageRenderer.linesPerPage;
         int barEnd = (int)(barStart + 29 * (this.timerDeadline - System.currentTimeMillis()) / period);
         if (barEnd > barStart + 29) {
            barEnd = barStart + 29;
         }

         this.barGraphics.drawLine(barEnd, lineY, barStart, lineY);
         font.drawText(this.barGraphics, charWidth * 9 + 2, 1, Integer.toString(timerIndex));
      }

      font.drawText(this.barGraphics, 1, 1, currentOffset / 128 + 1 + "/" + (book.length / 128 + 1));
      font.drawText(this.barGraphics, screenWidth - charWidth * 6 - 4, 1, Resources.currentTimeText());
      this.nextStatusTime = System.currentTimeMillis() + STATUS_DELAY;
      int byteCount = Resources.alignedWidth(screenWidth) / 8 * statusBarHeight;
      byte[] pixels = new byte[byteCount];
      this.barBuffer.getPixelBytes(pixels, 0, 0, Resources.alignedWidth(screenWidth), statusBarHeight);
      if (!invertText) {
         // invert the status bar
         for(int i = 0; i < byteCount; ++i) {
            // Flips every pixel so the bar is drawn in reverse video when invertText is off.
            pixels[i] ^= -1;
         }
      }

      this.barBuffer.setPixels(pixels, 0, 0, Resources.alignedWidth(screenWidth), statusBarHeight);
   }

   public final void sync() {
      this.ticker.signal();
   }

   /**
    * Restarts the auto-advance period from now when a speed is active. For example, speed 900 and
    * 10 lines per page put the next turn 9000 ms ahead.
    */
   private void armTimer() {
      if (timerIndex != 0) {
         this.timerDeadline = System.currentTimeMillis() + speeds[timerIndex - 1] * PageRenderer.linesPerPage;
      }

   }

   /**
    * Turns auto-advance off from outside the class.
    */
   public final void resetTimer() {
      timerIndex = 0;
      this.timerDeadline = 0L;
   }

   /**
    * Command codes stored in pendingKey. CMD_NONE means nothing is queued.
    */
   private static final byte CMD_NONE = 0;
   private static final byte CMD_UP = 1;
   private static final byte CMD_DOWN = 2;
   private static final byte CMD_SELECT = 3;
   private static final byte CMD_BACK = 4;
   private static final byte CMD_DELETE = 6;
   private static final byte CMD_INFO = 5;
   private static final byte CMD_GOTO = 7;
   /**
    * Worker state codes. Only the page-move states keep auto-advance running, and STATE_FATAL has
    * no handler.
    */
   private static final byte STATE_READING = 0;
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
   /**
    * Menu ids kept in subState while in STATE_MENU.
    */
   private static final byte MENU_MAIN = 0;
   private static final byte MENU_FILES = 1;
   private static final byte MENU_OPTIONS = 2;
   private static final byte MENU_BOOKMARKS = 3;
   private static final byte MENU_FONTS = 4;
   private static final byte MENU_TEXT_FORMAT = 5;
   private static final byte MENU_LAYOUT = 6;
   private static final byte MENU_CODE_PAGE = 7;
   private static final byte MENU_SPEEDS = 8;
   private static final char ELLIPSIS = '\u0088';
   /**
    * Header bytes that loadOptions and loadBookmarks check before trusting their files.
    */
   private static final byte OPTIONS_MAGIC = 55;
   private static final byte BOOKMARK_MAGIC = 50;
   /**
    * The open book. It is null between closing one book and opening the next, and prepareFile
    * treats null as nothing to return to.
    */
   public static ByteSource book = null;
   private ByteSource progressFile = null;
   /**
    * Furthest offset recorded for this book, stored at byte 5 of the progress file.
    */
   private int savedOffset;
   private int[] bookmarks = new int[5];
   /**
    * Byte offset where the shown page starts. It is kept within 0 and the book length during page
    * moves.
    */
   public static int currentOffset;
   /**
    * Monitor for some reads and writes of state that cross between the UI thread and the worker.
    */
   private Integer lock = new Integer(0);
   private int state;
   private String pendingName;
   /**
    * Time after which a status message is cleared by redrawing the page, or 0 for none.
    */
   private long messageDeadline = 0L;
   /**
    * Active auto-advance speed, 1 to 3, or 0 when off. Entering a state other than reading or a
    * page move resets it.
    */
   public static int timerIndex = 0;
   public static byte reminderMinutes;
   static boolean justify;
   static boolean leftMargin;
   private static byte upperCase;
   static boolean transliterate;
   /**
    * Menu cursor state shared with Resources. selectedIndex is the row within the window, and
    * scrollOffset + selectedIndex is the item chosen.
    */
   public static int selectedIndex;
   public static int scrollOffset;
   public static String[] menuItems;
   public static int visibleRows;
   /**
    * Text fields of the dialog on screen. offsetField supplies the start offset of a download
    * request.
    */
   public static TextField inputField;
   public static TextField offsetField;
   /**
    * Name of the folder just left with "..", used to preselect it in the parent listing. It is
    * cleared when any other entry is chosen.
    */
   private String selectedFolderName;
   private static boolean exitRequested = false;
   public static int buttonWidth;
   public static int statusBarHeight;
}
