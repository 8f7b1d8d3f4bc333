/*
 * Lays out and draws pages of the current book into an offscreen image on a low-priority worker
 * thread, and also runs downloads, text search and book sync on that thread. Each request or start
 * method first calls cancelAndWait so the worker is idle, then stores its arguments in fields and
 * sets mode, which wakes the worker. The worker runs the command, writes results to shared fields
 * (pageStarts/pageEnds, searchStart, progress) and sets mode back to CMD_IDLE, which is what
 * cancelAndWait polls for. configure must run before any page render, since it sets the font, the
 * hyphenation table and linesPerPage.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPager implements Runnable {
  /**
   * Size in bytes of each search read, chosen in the constructor from the heap size: 4096 above
   * 300000 bytes, else 512.
   */
  private static int bufferSize;

  /**
   * With one slot, the ++currentSlot and --currentSlot steps in the request methods always end at
   * 0, so every render reuses the same image.
   */
  public final int slotCount = 1;

  /**
   * Byte range in the book of the page held by each slot; -1 in both marks an empty or cancelled
   * slot, and findSlot matches against these to reuse a finished page.
   */
  public int[] pageStarts = new int[slotCount];
  public int[] pageEnds = new int[slotCount];
  public Image[] images = new Image[slotCount];
  public Graphics[] graphicsContexts = new Graphics[slotCount];
  public DirectGraphics[] directGraphics = new DirectGraphics[slotCount];
  public int currentSlot = 0;

  /**
   * Search writes progress as a fraction of UiHelper.PROGRESS_RANGE; startLoad resets these four
   * before each download.
   */
  public static int progress;
  public static int loadedKb;
  public static int totalKb;
  public static boolean skipping;
  public int searchStart;
  public String searchText;

  public FontBase font;
  public static int linesPerPage;
  /**
   * Indexed by book byte value; true for bytes after which a word may be split with a hyphen,
   * filled by configure from UiHelper.strings[98].
   */
  private boolean charPresent[] = new boolean[256];
  private int hyphenWidth;
  private Thread worker;
  private Scheduler scheduler;
  /**
   * Set by cancelAndWait and cancel, cleared by each request and start method; the render and
   * search loops test it to stop early, and a stopped render leaves its slot empty.
   */
  private boolean cancelRequested;
  private boolean shutdown;
  /**
   * Current command, written from both the caller's thread and the worker; CMD_IDLE means the
   * worker is free for a new command.
   */
  private int mode;
  private static final int CMD_IDLE = 0;
  private static final int CMD_FORWARD = 1;
  private static final int CMD_BACKWARD = 2;
  private static final int CMD_LOAD = 3;
  private static final int CMD_SEARCH = 4;
  private static final int CMD_SYNC = 5;
  /**
   * Book offset the render starts from: the page start for forward renders, the page end for
   * backward ones.
   */
  public int targetOffset;
  private String pendingUrl;
  private boolean pendingRaw;
  private DataSource pendingSource;
  /**
   * Index in the line buffer where the current line will be cut; kept as a field so justifyLine
   * can move it when it inserts spaces before it.
   */
  private int breakPos;

  /**
   * Every command change goes through here so the worker, blocked in scheduler.waitFor, picks it
   * up.
   */
  private void setMode(int m) {
    mode = m;
    scheduler.wake();
  }

  /**
   * Marks every slot empty so findSlot cannot reuse a page laid out with old settings.
   */
  private void resetSlots() {
    for (int i = 0; i < slotCount; i++) {
      pageStarts[i] = -1;
      pageEnds[i] = -1;
    }
  }

  public TextPager(int screenW, int screenH) {
    UiHelper.gcIfLowMemory();
    // Runtime.totalMemory reports the current heap size, not free memory.
    bufferSize = (Runtime.getRuntime().totalMemory() > 300000) ? 4096 : 512;
    scheduler = new Scheduler();
    cancelRequested = false;
    shutdown = false;
    mode = CMD_IDLE;
    pendingUrl = null;
    pendingSource = null;
    searchStart = 0;
    searchText = null;
    // One image per slot, as wide as UiHelper.roundUp8 of the screen width, each with its Graphics
    // and a Nokia DirectGraphics wrapper.
    int canvasW = UiHelper.roundUp8(screenW);
    for (int i = 0; i < slotCount; i++) {
      images[i] = Image.createImage(canvasW, screenH);
      graphicsContexts[i] = images[i].getGraphics();
      directGraphics[i] = DirectUtils.getDirectGraphics(graphicsContexts[i]);
    }
    resetSlots();
    // The worker starts at once and blocks in run until the first command; its priority is lowered
    // after the start.
    worker = new Thread(this);
    worker.start();
    worker.setPriority(Thread.MIN_PRIORITY);
  }

  public final void configure(FontBase newFont) {
    if (newFont != null) {
      font = newFont;
    }
    // If newFont is null, the earlier font is kept, so the first call must pass a non-null font.
    hyphenWidth = font.charWidth((byte) '-');
    for (int i = 0; i < 256; i++) {
      charPresent[i] = false;
    }
    byte[] extendedTable = null;
    // Fonts with tableIndex above 0 map characters 128 and up through
    // TextCodec.altTables[tableIndex - 1], so charPresent is indexed by the byte the book uses.
    if (font.tableIndex > 0) {
      extendedTable = TextCodec.altTables[font.tableIndex - 1];
    }
    int len = UiHelper.strings[98].length();
    for (int i = 0; i < len; i++) {
      char ch = UiHelper.strings[98].charAt(i);
      if (ch >= 128 && extendedTable != null) {
        charPresent[extendedTable[ch - 128] & 0xFF] = true;
      } else {
        charPresent[ch] = true;
      }
    }
    // Example: screenHeight 160, lineSpacing 1, lineHeight 12, no bar or top margin gives
    // (160 + 1 + 1) / (12 + 1) = 12 lines per page.
    int viewH = ReaderCanvas.screenHeight + 1 + ReaderCanvas.lineSpacing;
    // A status bar in either mode takes barHeight plus a one-pixel gap.
    if (ReaderCanvas.statusMode != 0) {
      viewH -= ReaderCanvas.barHeight + 1;
    }
    if (ReaderCanvas.topMargin) {
      viewH--;
    }
    linesPerPage = viewH / (font.lineHeight + ReaderCanvas.lineSpacing);
    resetSlots();
  }

  public final void release() {
    font = null;
    UiHelper.gcIfLowMemory();
  }

  /**
   * Asks for the page starting at offset. Returns true while a render for it is running or has
   * just been queued, and false when a cached slot already holds it; findSlot has then made that
   * slot current and nothing is drawn. A repeat call for the same offset during its render leaves
   * that render running.
   */
  public final boolean requestNext(int offset) {
    if (mode == CMD_FORWARD && targetOffset == offset && !cancelRequested) {
      return true;
    }
    cancelAndWait();
    // A cached slot whose start equals offset is reused; findSlot sets currentSlot to it and no
    // render is needed.
    if (findSlot(offset, -2)) {
      return false;
    }
    if (++currentSlot == slotCount) {
      currentSlot = 0;
    }
    targetOffset = offset;
    cancelRequested = false;
    setMode(CMD_FORWARD);
    return true;
  }

  /**
   * Mirror of requestNext for the page ending at offset: findSlot matches on pageEnds, and the
   * worker fills the page from the bottom up. currentSlot is clamped at 0 rather than wrapped.
   */
  public final boolean requestPrevious(int offset) {
    if (mode == CMD_BACKWARD && targetOffset == offset && !cancelRequested) {
      return true;
    }
    cancelAndWait();
    if (findSlot(-2, offset)) {
      return false;
    }
    if (--currentSlot < 0) {
      currentSlot = 0;
    }
    targetOffset = offset;
    cancelRequested = false;
    setMode(CMD_BACKWARD);
    return true;
  }

  /**
   * Queues a download on the worker. skipping is set to true before the download and is not
   * cleared here.
   */
  public final void startLoad(String url, DataSource src, boolean raw) {
    cancelAndWait();
    progress = 0;
    loadedKb = 0;
    totalKb = 0;
    skipping = true;
    pendingUrl = url;
    pendingRaw = raw;
    pendingSource = src;
    cancelRequested = false;
    setMode(CMD_LOAD);
  }

  /**
   * Queues a search for query from byte offset from; once the worker is idle and searchText is
   * null, searchStart holds the match offset or -1.
   */
  public final void startSearch(String query, int from) {
    cancelAndWait();
    progress = 0;
    searchStart = from;
    searchText = query;
    cancelRequested = false;
    setMode(CMD_SEARCH);
  }

  /**
   * Queues currentBook.sync on the worker after any running command is cancelled.
   */
  public final void startSync() {
    cancelAndWait();
    progress = 0;
    cancelRequested = false;
    setMode(CMD_SYNC);
  }

  /**
   * Blocks the caller until the worker returns to CMD_IDLE, polling every 50 ms; cancel is called
   * so a blocked read in the book can return. Interrupts and other exceptions end the wait early.
   */
  public final void cancelAndWait() {
    cancelRequested = true;
    HttpDownloader.aborted = true;
    try {
      if (ReaderCanvas.currentBook != null) {
        ReaderCanvas.currentBook.cancel();
      }
      while (mode != CMD_IDLE) {
        Thread.sleep(50L);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Unlike cancelAndWait, it neither waits nor sets HttpDownloader.aborted, and it calls
   * currentBook.cancel without a null check.
   */
  public final void cancel() {
    cancelRequested = true;
    ReaderCanvas.currentBook.cancel();
  }

  /**
   * Integer percentage of the book before pos, read under the book's lock. Example: pos 500 in a
   * 2000-byte book gives 25; an empty book counts as 100.
   */
  private int progressPercent(int pos) {
    synchronized (ReaderCanvas.currentBook) {
      if (ReaderCanvas.currentBook.size > 0) {
        return pos * 100 / ReaderCanvas.currentBook.size;
      } else {
        return 100;
      }
    }
  }

  // Widens the first lineEnd bytes by doubling spaces until they fill availWidth; returns the number of bytes inserted.
  private int justifyLine(byte[] buf, int lineEnd, int bufLen, int availWidth, int spaceWidth) {
    int lineWidth = font.measureBytes(buf, lineEnd);
    int added = 0;
    // Trailing spaces are left out of the width so the spread spaces fill the line to its right
    // edge; each is taken to be spaceWidth wide.
    while (lineEnd > 0 && buf[lineEnd - 1] == 32) { lineEnd--; lineWidth -= spaceWidth; }
    int emptyScans = 0;
    int scanPos;
    // firstWord is where each round of insertion restarts, past any leading indent, so indent
    // spaces are never doubled.
    for (scanPos = 0; scanPos < lineEnd && buf[scanPos] == 32; scanPos++);
    int firstWord = scanPos;
    // Example: availWidth 100, lineWidth 88 and spaceWidth 4 add spaces at widths 92, 96 and 100,
    // then stop since 104 exceeds 100. bufLen stays below 95 so the shifted tail fits the 100-byte
    // buffer.
    while (lineWidth + spaceWidth <= availWidth && bufLen < 95) {
      for (; scanPos < lineEnd && buf[scanPos] != 32; scanPos++);
      if (scanPos != lineEnd) {
        // The copy moves bytes scanPos through bufLen, one past the line, so the byte that
        // overflowed the line is kept; scanPos still holds a space, which doubles the gap.
        int shiftLen = bufLen - scanPos + 1;
        if (shiftLen > 0) {
          System.arraycopy(buf, scanPos, buf, scanPos + 1, shiftLen);
        }
        lineEnd++;
        bufLen++;
        added++;
        // A cut point at or after the insertion moves right with the text.
        if (scanPos <= breakPos) {
          breakPos++;
        }
        for (; scanPos < lineEnd && buf[scanPos] == 32; scanPos++);
        // After the last gap, the next round starts again at the first word, so extra spaces
        // spread over the line instead of piling up in one gap.
        if (scanPos >= lineEnd) {
          scanPos = firstWord;
        }
        lineWidth += spaceWidth;
        continue;
      }
      // A scan from firstWord that finds no gap means the line is one word; after three such scans
      // the line is left as it is.
      if (++emptyScans == 3) {
        break;
      }
      scanPos = firstWord;
    }
    return added;
  }

  /**
   * Each pass waits for a command and handles it, ending with setMode(CMD_IDLE) or, for a backward
   * render that reached the book start, a forward render from 0.
   */
  public final void run() {
    // Holds the line being built; bytes past the cut are carried to the front for the next line.
    // hyphenBreak and lastHyphenBreak keep their values across pages.
    byte[] lineBuf = new byte[100];
    boolean hyphenBreak = false;
    boolean lastHyphenBreak = false;

    while (!shutdown) {
      MIDlet1.canvas.wakeScheduler();
      // Sleeps until setMode wakes it; the wait is the largest int value in milliseconds.
      scheduler.waitFor(Integer.MAX_VALUE);
      switch (mode) {
        case CMD_FORWARD:
        case CMD_BACKWARD:
          // An offset past the end is pulled back to size, which for forward renders leads to the
          // EOF page.
          if (targetOffset >= ReaderCanvas.currentBook.size) {
            targetOffset = ReaderCanvas.currentBook.size;
          }
          ReaderCanvas.currentBook.seek(targetOffset);
          int usedLines = 0;
          int lineLen = 0;
          breakPos = 0;
          int lastBreakPos = 0;
          int lineWidth = 0;
          int spaceWidth = font.charWidth((byte) 32);
          if (spaceWidth < 0) spaceWidth = 1;
          int scrollbarWidth = 0;
          // Text width is the screen minus 3 pixels for the scroll bar and 1 for the left margin;
          // topPad moves the first line below a top bar when statusMode is 1.
          if (ReaderCanvas.showScrollBar) scrollbarWidth = 3;
          int leftPad = 0;
          if (ReaderCanvas.leftMargin) leftPad++;
          int topPad = 0;
          if (ReaderCanvas.topMargin) topPad++;
          if (ReaderCanvas.statusMode == 1) topPad += ReaderCanvas.barHeight + 1;
          int spaceState = 0;
          boolean pageBreak = false;
          boolean afterSpace = false;
          boolean endOfBook = false;
          boolean carriageReturn = false;
          boolean isForward = mode == CMD_FORWARD;
          boolean skipMarker = false;
          UiHelper.fillGray(images[currentSlot], graphicsContexts[currentSlot], UiHelper.getForegroundGray());
          graphicsContexts[currentSlot].setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
          if (ReaderCanvas.currentBook.size == targetOffset && mode == CMD_FORWARD) {
            font.drawString(graphicsContexts[currentSlot], 0, topPad, "EOF");
          } else while (usedLines < linesPerPage && !cancelRequested && !pageBreak && !endOfBook) {
              if (isForward) {
                // After a sentence or paragraph break the next forward line starts with one space
                // as an indent.
                if (skipMarker) { lineBuf[lineLen++] = 32; skipMarker = false; lineWidth += font.charWidth((byte) 32); }
                endOfBook = !ReaderCanvas.currentBook.readForward(lineBuf, lineLen);
              } else {
                endOfBook = !ReaderCanvas.currentBook.readBackward(lineBuf, lineLen);
              }
              // At end of book the loop condition exits; the partial line is drawn after the loop.
              if (endOfBook) continue;
              boolean flush = false;
              boolean linkFlag = true;
              // A hyphen before a line end is treated as a soft hyphen: the hyphen is removed, and
              // with hyphenate on the spot becomes a hyphenated break point.
              if (ReaderCanvas.joinHyphens && lineBuf[lineLen] == 13 && lineLen >= 1 && lineBuf[lineLen - 1] == '-') {
                // The hyphen's place gets byte 10, which the checks below drop, so both hyphen and
                // line end vanish and the two halves of the word join.
                lineBuf[--lineLen] = 10;
                if (ReaderCanvas.hyphenate) {
                  lastBreakPos = breakPos;
                  lastHyphenBreak = hyphenBreak;
                  breakPos = lineLen;
                  hyphenBreak = true;
                } else {
                  breakPos = lastBreakPos;
                  hyphenBreak = lastHyphenBreak;
                }
              } else if (lineBuf[lineLen] == 10 && !carriageReturn) {
                linkFlag = false;
                lineBuf[lineLen] = 13;
              }
              // flush means the byte is dropped: lineLen does not advance, so the next read
              // overwrites it.
              if (lineBuf[lineLen] == 10) {
                flush = true;
              } else if (lineBuf[lineLen] == 12) {
                pageBreak = true;
                lineBuf[lineLen] = 13;
              } else if (lineBuf[lineLen] == 9) {
                lineBuf[lineLen] = 32;
                spaceState = 0;
              } else if (lineBuf[lineLen] == 13) {
                carriageReturn = linkFlag;
                // A CR after a '.' whose preceding byte lies outside '.' to '9' (so not digits,
                // '.' or '/') is kept as a break and marks a sentence end.
                if (ReaderCanvas.breakSentences && lineLen > 1 && lineBuf[lineLen - 1] == '.' && (lineBuf[lineLen - 2] < '.' || lineBuf[lineLen - 2] > '9')) {
                  skipMarker = true;
                  flush = false;
                } else if (ReaderCanvas.joinLines) {
                  // spaceState counts line ends since the last non-space byte: the first becomes a
                  // space, the second (an empty line) stays a break, later ones are dropped.
                  // Example: text then CR CR CR gives one space and one line break.
                  if (spaceState == 0) {
                    lineBuf[lineLen] = 32;
                    spaceState = 1;
                  } else if (spaceState == 1) {
                    spaceState = 2;
                    if (ReaderCanvas.breakSentences) skipMarker = true;
                  } else {
                    flush = true;
                  }
                } else if (ReaderCanvas.breakSentences) {
                  skipMarker = true;
                }
              } else {
                if (lineBuf[lineLen] != 32) spaceState = 0;
                carriageReturn = false;
              }
              // A space after a sentence-ending '.' becomes a line break, so each sentence starts
              // a new, indented line.
              if (ReaderCanvas.breakSentences && lineBuf[lineLen] == 32 && lineLen > 1 && lineBuf[lineLen - 1] == '.' && (lineBuf[lineLen - 2] < '.' || lineBuf[lineLen - 2] > '9')) { lineBuf[lineLen] = 13; skipMarker = true; flush = false; }
              if (!flush) {
                // A space at line start or right after another space is dropped.
                if (ReaderCanvas.trimSpaces && lineBuf[lineLen] == 32) {
                  if (lineLen == 0) flush = true; else if (afterSpace) flush = true; else afterSpace = true;
                } else {
                  afterSpace = false;
                }
              }
              if (!flush) {
                // Records a hyphenation point after a byte marked in charPresent that is not the
                // first byte of a word, only while the line still has room for the hyphen.
                if (ReaderCanvas.hyphenate && lineLen > 1 && charPresent[lineBuf[lineLen - 1] & 0xFF] && lineBuf[lineLen - 2] != 32 && lineWidth < ReaderCanvas.screenWidth - scrollbarWidth - hyphenWidth - leftPad) {
                  lastBreakPos = breakPos;
                  lastHyphenBreak = hyphenBreak;
                  breakPos = lineLen;
                  hyphenBreak = true;
                }
                // Spaces and CRs are cut points at the byte itself. The '.', ',', '-' and '?' stay
                // with the word before them: backward cuts at the mark, which is then carried into
                // the earlier line, and forward cuts just after it.
                if (lineBuf[lineLen] == 32 || lineBuf[lineLen] == 13 || (!isForward && (lineBuf[lineLen] == '.' || lineBuf[lineLen] == ',' || lineBuf[lineLen] == '-' || lineBuf[lineLen] == '?'))) {
                  lastBreakPos = breakPos;
                  lastHyphenBreak = hyphenBreak;
                  breakPos = lineLen;
                  hyphenBreak = false;
                }
                lineWidth += font.charWidth(lineBuf[lineLen]);
                // The byte fits if the line stays within 96 bytes and the text width and the byte
                // is not a line break; otherwise the line is drawn.
                if (lineLen <= 95 && lineWidth <= ReaderCanvas.screenWidth - scrollbarWidth - leftPad && lineBuf[lineLen] != 13) {
                  if (isForward && (lineBuf[lineLen] == '.' || lineBuf[lineLen] == ',' || lineBuf[lineLen] == '-' || lineBuf[lineLen] == '?')) {
                    lastBreakPos = breakPos;
                    lastHyphenBreak = hyphenBreak;
                    breakPos = lineLen + 1;
                    hyphenBreak = false;
                  }
                  lineLen++;
                  continue;
                }
                int drawEnd;
                // With no cut point the line is split mid-word at the overflowing byte.
                if (breakPos > 0) { drawEnd = breakPos; } else { drawEnd = lineLen; breakPos = drawEnd; }
                if (isForward) {
                  // A hyphen replaces the byte at the cut only while drawing, and the byte is
                  // restored afterwards.
                  if (breakPos > 0 && hyphenBreak) {
                    byte savedChar = lineBuf[drawEnd];
                    lineBuf[drawEnd] = '-';
                    // Lines that end a sentence or paragraph (skipMarker) are not justified.
                    if (ReaderCanvas.justify && !skipMarker) {
                      int shift = justifyLine(lineBuf, drawEnd + 1, lineLen, ReaderCanvas.screenWidth - scrollbarWidth - leftPad, spaceWidth);
                      drawEnd += shift; lineLen += shift;
                    }
                    font.drawBytes(graphicsContexts[currentSlot], leftPad, usedLines * (font.lineHeight + ReaderCanvas.lineSpacing) + topPad, lineBuf, 0, drawEnd + 1, false);
                    lineBuf[drawEnd] = savedChar;
                  } else {
                    if (ReaderCanvas.justify && !skipMarker) {
                      int shift = justifyLine(lineBuf, drawEnd, lineLen, ReaderCanvas.screenWidth - scrollbarWidth - leftPad, spaceWidth);
                      drawEnd += shift; lineLen += shift;
                    }
                    font.drawBytes(graphicsContexts[currentSlot], leftPad, usedLines * (font.lineHeight + ReaderCanvas.lineSpacing) + topPad, lineBuf, 0, drawEnd, false);
                  }
                } else {
                  // The drawn part holds the later text; the '-' written at the cut is carried to
                  // the front of the buffer and so ends the earlier line, which is drawn reversed.
                  if (breakPos > 0 && hyphenBreak) {
                    font.drawBytes(graphicsContexts[currentSlot], leftPad, (linesPerPage - usedLines - 1) * (font.lineHeight + ReaderCanvas.lineSpacing) + topPad, lineBuf, 0, drawEnd + 1, true);
                    lineBuf[drawEnd] = '-';
                  } else {
                    if (drawEnd > 0 && lineBuf[drawEnd - 1] == 32) drawEnd--;
                    font.drawBytes(graphicsContexts[currentSlot], leftPad, (linesPerPage - usedLines - 1) * (font.lineHeight + ReaderCanvas.lineSpacing) + topPad, lineBuf, 0, drawEnd, true);
                  }
                }
                // A space or CR at the cut is consumed, and the bytes from the cut through the
                // current byte are carried. Example: lineLen 30 with a space at breakPos 22
                // carries bytes 23 to 30 and leaves lineLen 8.
                if (lineBuf[breakPos] == 32 || lineBuf[breakPos] == 13) breakPos++;
                lineLen = lineLen + 1 - breakPos;
                if (lineLen > 0) System.arraycopy(lineBuf, breakPos, lineBuf, 0, lineLen);
                usedLines++;
                lineWidth = font.measureBytes(lineBuf, lineLen);
                breakPos = 0;
                lastBreakPos = 0;
                afterSpace = false;
              }
            }
          if (!cancelRequested) {
            int lineY;
            // A page that ran out of text before filling gets its partial last line drawn.
            // Otherwise the carried bytes were read but not shown, so the position moves back over
            // them, or for backward renders forward over them, less the '-' that is not in the
            // book.
            if (usedLines < linesPerPage && !pageBreak) {
              if (isForward) { lineY = usedLines; } else { lineY = linesPerPage - usedLines - 1; }
              font.drawBytes(graphicsContexts[currentSlot], leftPad, lineY * (font.lineHeight + ReaderCanvas.lineSpacing) + topPad, lineBuf, 0, lineLen, !isForward);
            } else if (isForward) {
              ReaderCanvas.currentBook.seek(ReaderCanvas.currentBook.position() - lineLen);
            } else {
              ReaderCanvas.currentBook.seek(ReaderCanvas.currentBook.position() + lineLen - (hyphenBreak ? 1 : 0));
            }
            if (ReaderCanvas.showScrollBar) {
              // scrollbar at the right edge
              Graphics gfx = graphicsContexts[currentSlot];
              gfx.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
              gfx.setGrayScale(UiHelper.getForegroundGray());
              int barEnd = ReaderCanvas.screenHeight;
              if (ReaderCanvas.statusMode != 0) barEnd -= ReaderCanvas.barHeight;
              int barStart = 0;
              if (ReaderCanvas.statusMode == 1) barStart = ReaderCanvas.barHeight;
              // Stroke style 1 is Graphics.DOTTED for the track and 0 is SOLID for the 6-pixel
              // thumb.
              gfx.setStrokeStyle(1);
              gfx.drawLine(ReaderCanvas.screenWidth - 1, barStart, ReaderCanvas.screenWidth - 1, barStart + barEnd - 1);
              gfx.drawLine(ReaderCanvas.screenWidth - 2, barStart + 1, ReaderCanvas.screenWidth - 2, barStart + barEnd - 1 - 1);
              // Example: barEnd 160, barStart 0 and 50 percent put the thumb top at 155 * 50 / 100
              // = 77.
              int thumbY = (barEnd - 5) * progressPercent(targetOffset) / 100 + barStart;
              gfx.setStrokeStyle(0);
              gfx.drawLine(ReaderCanvas.screenWidth - 1, thumbY, ReaderCanvas.screenWidth - 1, thumbY + 5);
              gfx.drawLine(ReaderCanvas.screenWidth - 2, thumbY, ReaderCanvas.screenWidth - 2, thumbY + 5);
              gfx.drawLine(ReaderCanvas.screenWidth - 2, barStart + 0, ReaderCanvas.screenWidth, barStart + 0);
              gfx.drawLine(ReaderCanvas.screenWidth - 2, barStart + barEnd - 1, ReaderCanvas.screenWidth, barStart + barEnd - 1);
              // Lines in the background grey above and below the thumb set it apart from the
              // track.
              gfx.setGrayScale(UiHelper.getBackgroundGray());
              if (thumbY >= 2) gfx.drawLine(ReaderCanvas.screenWidth - 2, thumbY - 1, ReaderCanvas.screenWidth, thumbY - 1);
              if (thumbY + 5 <= barEnd - 2) gfx.drawLine(ReaderCanvas.screenWidth - 2, thumbY + 6, ReaderCanvas.screenWidth, thumbY + 6);
            }
            // The recorded range lets findSlot reuse this page later.
            if (isForward) {
              pageStarts[currentSlot] = targetOffset;
              pageEnds[currentSlot] = ReaderCanvas.currentBook.position();
            } else {
              pageEnds[currentSlot] = targetOffset;
              pageStarts[currentSlot] = ReaderCanvas.currentBook.position();
            }
          } else {
            pageStarts[currentSlot] = -1;
            pageEnds[currentSlot] = -1;
          }
          // A backward render that reached offset 0 is redone forward from 0, so the first page is
          // laid out from its first byte down.
          if (mode == CMD_BACKWARD && pageStarts[currentSlot] == 0) {
            setMode(CMD_FORWARD);
            targetOffset = 0;
            continue;
          }
          setMode(CMD_IDLE);
          continue;
        case CMD_LOAD:
          HttpDownloader.download(pendingUrl, pendingSource, pendingRaw);
          // The pending arguments are cleared once the download returns.
          pendingUrl = null;
          pendingSource = null;
          setMode(CMD_IDLE);
          continue;
        case CMD_SEARCH:
          if (searchText != null) {
            // The query is folded to upper case by the decoder; the book is then read in
            // bufferSize chunks from searchStart, clamped to 0 through size - 1.
            searchText = MIDlet1.decoder.foldToUpper(searchText);
            if (searchStart < 0) searchStart = 0;
            if (searchStart > ReaderCanvas.currentBook.size - 1) searchStart = ReaderCanvas.currentBook.size - 1;
            ReaderCanvas.currentBook.seek(searchStart);
            UiHelper.gcIfLowMemory();
            byte[] searchBuf = new byte[bufferSize];
            int bytesRead = 0;
            String strBuf = "";
            int startPos = 0;
            boolean found = false;
            for (int patternLen = searchText.length(); !ReaderCanvas.currentBook.atEnd() && !cancelRequested; ) {
              if (bytesRead == 0) {
                startPos = ReaderCanvas.currentBook.position();
                bytesRead = ReaderCanvas.currentBook.readBytes(searchBuf, 0, bufferSize);
                strBuf = MIDlet1.decoder.decode(1, false, font.tableIndex, searchBuf, 0, bytesRead, false);
              } else {
                // Each later chunk is joined to the last patternLen - 1 characters of the previous
                // text so a match across a chunk boundary is found, and startPos steps back by the
                // same count. The offsets count one decoded character as one book byte.
                startPos = ReaderCanvas.currentBook.position() - (patternLen - 1);
                bytesRead = ReaderCanvas.currentBook.readBytes(searchBuf, 0, bufferSize);
                strBuf = strBuf.substring(strBuf.length() - (patternLen - 1), strBuf.length()).concat(MIDlet1.decoder.decode(1, false, font.tableIndex, searchBuf, 0, bytesRead, false));
              }
              int matchPos = strBuf.indexOf(searchText);
              if (matchPos >= 0) {
                found = true;
                searchStart = startPos + matchPos;
                break;
              } else if (ReaderCanvas.currentBook.size > 0) {
                progress = ReaderCanvas.currentBook.position() * UiHelper.PROGRESS_RANGE / ReaderCanvas.currentBook.size;
              } else {
                progress = 0;
              }
            }
            // -1 reports no match or a cancelled search; searchText set to null marks the search
            // finished.
            if (!found) {
              searchStart = -1;
            }
            searchText = null;
          }
          // Goes idle without sync, which only CMD_SYNC runs.
          setMode(CMD_IDLE);
          continue;
        // Only sync falls through to the code after the switch.
        case CMD_SYNC:
          break;
        default:
          continue;
      }
      ReaderCanvas.currentBook.sync();
      setMode(CMD_IDLE);
    }
  }

  /**
   * Cancels any command, then sets shutdown and wakes the worker so run leaves its loop; join
   * waits for the thread to end.
   */
  public final void stop() {
    cancelAndWait();
    shutdown = true;
    try {
      scheduler.wake();
      worker.join();
    } catch (Exception e) {
    }
  }

  /**
   * Makes current a slot whose start equals start, or whose end equals end and holds a non-empty
   * range (&& binds tighter than ||). Callers pass -2 for the side they do not match on, which
   * differs from the -1 of an empty slot.
   */
  private boolean findSlot(int start, int end) {
    for (byte i = 0; i < slotCount; i++) {
      if (pageStarts[i] == start || pageEnds[i] == end && pageStarts[i] != pageEnds[i]) {
        currentSlot = i;
        return true;
      }
    }
    return false;
  }

  /**
   * Cancels work, takes the slot before the one starting at exclude (clamped at 0), empties it and
   * returns its index; with one slot the index is always 0.
   */
  public final int releaseSlot(int exclude) {
    cancelAndWait();
    findSlot(exclude, -2);
    if (--currentSlot < 0) {
      currentSlot = 0;
    }
    pageStarts[currentSlot] = -1;
    pageEnds[currentSlot] = -1;
    return currentSlot;
  }

  public final boolean isIdle() {
    return mode == CMD_IDLE;
  }
}
