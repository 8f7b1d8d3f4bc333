/*
 * Lays out and draws text pages of the open document into a ring of four off-screen images on a
 * background worker thread, which also runs loading, searching and flushing. Callers start a job
 * through nextPage, prevPage, loadText, search or flush. These stop any running job with
 * cancelAndWait, store their arguments in fields and wake the worker through setCommand, unless
 * the same page is already being drawn. Each slot records the document range its image shows, so a
 * page already drawn is reused instead of laid out again. Layout reads the document one byte at a
 * time, forward or backward, and applies the reader's join, sentence-break, space-trim,
 * hyphenation and justification options. configure supplies the font, hyphenation table and
 * linesPerPage that the layout reads.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPager implements Runnable
{
    /**
     * Values of command. The worker sets command back to STATE_IDLE after every job, and
     * cancelAndWait and isIdle test for that value.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_NEXT_PAGE = 1;
    private static final int STATE_PREV_PAGE = 2;
    private static final int STATE_LOAD = 3;
    private static final int STATE_SEARCH = 4;
    private static final int STATE_FLUSH = 5;
    /**
     * Number of bytes read per step when searching; the constructor chooses it from total memory.
     */
    private static int chunkSize;
    public final int slotCount;
    /**
     * Each of the four slots has an image, an ExtendedImage wrapper used to clear it, and a
     * Graphics to draw on it. slotIndex selects the slot being drawn or shown.
     */
    public Image pageImages[];
    public ExtendedImage pageCanvases[];
    public Graphics pageGraphics[];
    public int slotIndex;
    private int command;
    /**
     * For a forward page this is the first byte drawn; for a backward page it is the offset the
     * page ends at.
     */
    public int targetPosition;
    public BaseFont style;
    private String pendingUrl;
    private ByteSource pendingTarget;
    private boolean pendingRaw;
    /**
     * Progress counters shared with the loading and search code; loadText resets all four before a
     * load starts.
     */
    public static int progressPercent;
    public static int loadedBytes;
    public static int loadedChunks;
    public static boolean loadStarted;
    /**
     * This is the search start on input. When a search finishes it holds the match position, or -1
     * if nothing was found.
     */
    public int searchPosition;
    public String searchText;
    /**
     * Indexed by byte value; true marks a byte after which a word may be broken with a dash.
     */
    private boolean hyphenAfter[];
    private int dashWidth;
    private Thread worker;
    public static int linesPerPage;
    /**
     * Document range drawn in each slot, start inclusive and end as the position after the last
     * byte. Both are -1 for an empty slot.
     */
    public int slotStart[];
    public int slotEnd[];
    /**
     * This is a field rather than a local so that justify can shift it when it inserts spaces in
     * front of the break point.
     */
    private int breakIndex;
    private Signal signal;
    /**
     * Checked by the layout and search loops between bytes and chunks. A job started after a
     * cancel clears it again.
     */
    private boolean cancelled;
    private boolean stopped;

    public TextPager(int width, int height)
    {
        slotCount = 4;
        slotStart = new int[4];
        slotEnd = new int[4];
        pageImages = new Image[4];
        pageCanvases = new ExtendedImage[4];
        pageGraphics = new Graphics[4];
        slotIndex = 0;
        hyphenAfter = new boolean[256];
        AppUi.collectGarbageIfLow();
        // For example, 256000 bytes of total memory gives 512-byte search reads and 1000000 gives
        // 4096.
        chunkSize = Runtime.getRuntime().totalMemory() <= 300000 ? 512 : 4096;
        signal = new Signal();
        cancelled = false;
        stopped = false;
        command = STATE_IDLE;
        pendingUrl = null;
        pendingTarget = null;
        searchPosition = 0;
        searchText = null;
        // Image widths go through AppUi.alignToByte; every slot uses the same size.
        for(int i = 0; i < 4; i++)
        {
            pageImages[i] = Image.createImage(AppUi.alignToByte(width), height);
            pageCanvases[i] = new ExtendedImage(pageImages[i]);
            pageGraphics[i] = pageImages[i].getGraphics();
        }
        // No slot holds a page yet, so findSlot cannot match any of them.
        clearSlots();
        // The thread starts before its priority is lowered, so the first pass of run may briefly
        // run at normal priority.
        worker = new Thread(this);
        worker.start();
        worker.setPriority(Thread.MIN_PRIORITY);
    }

    private void setCommand(int cmd)
    {
        // Every state change goes through here so the worker waiting on signal is woken. The
        // worker also uses it to return to STATE_IDLE.
        command = cmd;
        signal.pulse();
    }

    private void clearSlots()
    {
        for(int i = 0; i < 4; i++)
        {
            // -1 in both arrays marks a slot as holding no page.
            slotStart[i] = -1;
            slotEnd[i] = -1;
        }

    }

    public final void configure(BaseFont font)
    {
        // A null argument keeps the current font and only recomputes the derived values, for
        // example after the reader options change.
        if(font != null)
            style = font;
        // Width of '-' in the current font; a hyphen break is only allowed when a dash of this
        // width still fits on the line.
        dashWidth = style.charWidth((byte)45);
        for(int i = 0; i < 256; i++)
            hyphenAfter[i] = false;

        // For a nonzero code page, characters from 0x80 upward are mapped through the code page's
        // table before being marked.
        byte codePageTable[] = null;
        if(style.codePage > 0)
            codePageTable = CharTables.tables[style.codePage - 1];
        // Characters of resource string 98 are marked in hyphenAfter, so a word may be split after
        // any of them.
        int length = AppUi.resourceStrings[98].length();
        for(int i = 0; i < length; i++)
        {
            char c = AppUi.resourceStrings[98].charAt(i);
            if(c >= 0x80 && codePageTable != null)
                hyphenAfter[codePageTable[c - 0x80] & 0xff] = true;
            else
                hyphenAfter[c] = true;
        }

        // For example, screen height 80, spacing 1, a bar of height 8 and a top margin give 80 + 1
        // + 1 - 9 - 1 = 72. With a line height of 8 that is 72 / 9 = 8 lines per page.
        int availableHeight = (ReaderCanvas.screenHeight + 1 + ReaderCanvas.lineSpacing) - (ReaderCanvas.barPosition == 0 ? 0 : ReaderCanvas.barHeight + 1) - (!ReaderCanvas.topMargin ? 0 : 1);
        linesPerPage = availableHeight / (style.lineHeight + ReaderCanvas.lineSpacing);
        // Pages drawn with the old font or spacing would not match the new layout, so every cached
        // slot is dropped.
        clearSlots();
    }

    public final void clearStyle()
    {
        // After this, style must be set again through configure before any page is drawn.
        style = null;
        AppUi.collectGarbageIfLow();
    }

    public final boolean nextPage(int targetOffset)
    {
        // The same forward page is already being drawn; return true without restarting it.
        if(command == STATE_NEXT_PAGE && targetPosition == targetOffset && !cancelled)
            return true;
        cancelAndWait();
        // A slot whose page starts at targetOffset already exists. findSlot has selected it, and
        // false tells the caller that no drawing was started.
        if(findSlot(targetOffset, -2))
            return false;
        // The new page goes into the next slot in the ring, overwriting whatever page that slot
        // held.
        if(++slotIndex == 4)
            slotIndex = 0;
        targetPosition = targetOffset;
        cancelled = false;
        setCommand(STATE_NEXT_PAGE);
        return true;
    }

    public final boolean prevPage(int targetOffset)
    {
        // The same backward page is already being drawn, so nothing is restarted.
        if(command == STATE_PREV_PAGE && targetPosition == targetOffset && !cancelled)
            return true;
        cancelAndWait();
        // This matches a slot whose page ends at targetOffset, which is the page just before that
        // offset.
        if(findSlot(-2, targetOffset))
            return false;
        // Backward pages go into the previous slot, so the ring stays in reading order.
        if(--slotIndex < 0)
            slotIndex = 3;
        targetPosition = targetOffset;
        cancelled = false;
        setCommand(STATE_PREV_PAGE);
        return true;
    }

    public final void loadText(String url, ByteSource target, boolean raw)
    {
        cancelAndWait();
        // The progress counters are static, so they are reset here before the worker starts
        // filling them for this load.
        progressPercent = 0;
        loadedBytes = 0;
        loadedChunks = 0;
        loadStarted = true;
        pendingUrl = url;
        pendingRaw = raw;
        pendingTarget = target;
        cancelled = false;
        setCommand(STATE_LOAD);
    }

    public final void search(String search, int position)
    {
        cancelAndWait();
        progressPercent = 0;
        // run clamps the position to the document before searching.
        searchPosition = position;
        searchText = search;
        cancelled = false;
        setCommand(STATE_SEARCH);
    }

    public final void flush()
    {
        cancelAndWait();
        progressPercent = 0;
        cancelled = false;
        setCommand(STATE_FLUSH);
    }

    public final void cancelAndWait()
    {
        // Both this pager's flag and Loader's flag are raised so that whichever job is running
        // sees the stop request.
        cancelled = true;
        Loader.cancelRequested = true;
        try
        {
            if(ReaderCanvas.document != null)
                ReaderCanvas.document.cancel();
            // This polls every 50 ms until the worker finishes its job and sets command to
            // STATE_IDLE. Only the worker does that, so calling this from the worker thread itself
            // would never return.
            for(; command != STATE_IDLE; Thread.sleep(50L));
        }
        catch(Exception e) { }
    }

    public final void cancel()
    {
        cancelled = true;
        // Unlike cancelAndWait, this neither waits nor checks ReaderCanvas.document for null.
        ReaderCanvas.document.cancel();
    }

    private int percentAt(int absolutePosition)
    {
        // This locks the document so its length cannot change between the test and the division.
        synchronized(ReaderCanvas.document)
        {
            // For example, position 2500 in a 10000-byte document gives 25. An empty document
            // gives 100.
            if(ReaderCanvas.document.length > 0)
                return (absolutePosition * 100) / ReaderCanvas.document.length;
        }
        return 100;
    }

    // Widens the line to maxWidth by inserting extra spaces after existing ones; returns the number inserted.
    private int justify(byte buffer[], int wordStart, int bufferEnd, int maxWidth, int spaceWidth)
    {
        // Width of the bytes that will be drawn; wordStart is the length of the line's drawn part.
        int lineWidth = style.measureBytes(buffer, wordStart);
        int inserted = 0;
        // Trailing spaces before the cut are not widened and their width is taken out of the
        // measured width.
        while(wordStart > 0 && buffer[wordStart - 1] == 32)
        {
            wordStart--;
            lineWidth -= spaceWidth;
        }
        int firstSpace;
        // Leading spaces, such as a sentence indent, are skipped so only gaps between words get
        // extra spaces.
        for(firstSpace = 0; firstSpace < wordStart && buffer[firstSpace] == 32; firstSpace++);
        int cursor = firstSpace;
        int failures = 0;
        // The bufferEnd limit keeps inserted bytes inside the 100-byte line buffer. For example,
        // six letters of width 5 and two spaces of width 3 give 36; with a limit of 40, one space
        // fits (39) and a second (42) does not.
        while(lineWidth + spaceWidth <= maxWidth && bufferEnd < 95)
        {
            while(cursor < wordStart && buffer[cursor] != 32)
                cursor++;
            if(cursor == wordStart)
            {
                // The third time a scan reaches the cut without finding a space, justification
                // stops; a line with no inner spaces is left as it is.
                if(++failures == 3)
                    break;
                cursor = firstSpace;
            } else
            {
                // The byte at cursor, which is a space, is copied right along with everything
                // after it up to bufferEnd, so that space now appears twice.
                int trailing = bufferEnd - cursor + 1;
                if(trailing > 0)
                    System.arraycopy(buffer, cursor, buffer, cursor + 1, trailing);
                wordStart++;
                bufferEnd++;
                inserted++;
                // A break point at or after the insertion moves right with the shifted bytes.
                if(cursor <= breakIndex)
                    breakIndex++;
                // Skipping the whole run of spaces spreads the next insertion to the following gap
                // instead of the same one.
                for(; cursor < wordStart && buffer[cursor] == 32; cursor++);
                if(cursor >= wordStart)
                    cursor = firstSpace;
                lineWidth += spaceWidth;
            }
        }
        // The caller adds this count to its own cut and end positions, because the drawn part and
        // the buffer both grew by it.
        return inserted;
    }

    public final void run()
    {
        // This holds one line plus carried bytes. Indexes up to 95 are filled and justify stops
        // below 95, which leaves room at the end.
        byte lineBuffer[] = new byte[100];
        // These persist across pages; the backward seek at the end of a page relies on the value
        // left by the last line drawn.
        boolean hyphenWasBreak = false;
        boolean previousHyphenBreak = false;
        do
        {
            if(stopped)
                break;
            MIDlet1.canvas.tick();
            // The worker waits here between jobs; setCommand pulses this signal whenever command
            // changes.
            signal.pause(2147483647L);
            switch(command)
            {
            case STATE_NEXT_PAGE:
            case STATE_PREV_PAGE:
                // A target past the end is pulled back to the document length, which for a forward
                // page selects the EOF screen below.
                if(targetPosition >= ReaderCanvas.document.length)
                    targetPosition = ReaderCanvas.document.length;
                ReaderCanvas.document.seek(targetPosition);
                int lineIndex = 0;
                int bufferEnd = 0;
                breakIndex = 0;
                int previousBreak = 0;
                int lineWidth = 0;
                // A negative space width is replaced by 1, so justify always gains width with each
                // inserted space.
                int spaceWidth = style.charWidth((byte)32);
                if(spaceWidth < 0)
                    spaceWidth = 1;
                // The rightmost 3 pixels are kept for the scroll bar when it is shown, and they
                // are subtracted from every width limit below.
                int scrollBarWidth = !ReaderCanvas.showScrollBar ? 0 : 3;
                int leftMargin = !ReaderCanvas.leftMargin ? 0 : 1;
                int topPadding = !ReaderCanvas.topMargin ? 0 : 1;
                // A bar at position 1 sits at the top, so text starts below it.
                if(ReaderCanvas.barPosition == 1)
                    topPadding += ReaderCanvas.barHeight + 1;
                // 0: no pending line break, 1: one break turned into a space, 2: paragraph break seen
                int blankLineState = 0;
                boolean eof = false;
                boolean afterReturn = false;
                boolean pageBreak = false;
                boolean afterSpace = false;
                // Forward pages fill rows top to bottom; backward pages read earlier bytes and
                // fill rows from the bottom up.
                boolean nextForward = command == STATE_NEXT_PAGE;
                boolean mergeTrailing = false;
                // The slot is cleared before drawing, so nothing from the page it held before
                // remains.
                pageCanvases[slotIndex].clear((byte) AppUi.getWhiteValue());
                pageGraphics[slotIndex].setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
                // A forward page that starts exactly at the end of the document shows only the
                // text EOF.
                if(ReaderCanvas.document.length == targetPosition && command == STATE_NEXT_PAGE)
                    style.drawString(pageGraphics[slotIndex], 0, topPadding, "EOF");
                else
                    while(lineIndex < linesPerPage && !cancelled && !pageBreak && !eof) 
                    {
                        if(nextForward)
                        {
                            // A break for a sentence or paragraph set mergeTrailing. The next line
                            // then begins with a space as an indent, and its width is counted.
                            if(mergeTrailing)
                            {
                                lineBuffer[bufferEnd] = 32;
                                bufferEnd++;
                                mergeTrailing = false;
                                lineWidth += style.charWidth((byte)32);
                            }
                            // Each pass reads one byte into lineBuffer at bufferEnd; bufferEnd
                            // only advances if the byte is kept.
                            eof = !ReaderCanvas.document.readByteInto(lineBuffer, bufferEnd);
                        } else
                        {
                            eof = !ReaderCanvas.document.readPrevious(lineBuffer, bufferEnd);
                        }
                        // At end of input the loop condition ends the page, and the remaining
                        // bytes are drawn after the loop.
                        if(eof)
                            continue;
                        boolean breakLoop = false;
                        boolean newline = true;
                        // A '-' followed by CR is a word split across source lines. The hyphen is
                        // removed and the slot is set to LF, which the test below then drops, so
                        // the two halves join.
                        if(ReaderCanvas.joinHyphens && lineBuffer[bufferEnd] == 13 && bufferEnd >= 1 && lineBuffer[bufferEnd - 1] == 45)
                        {
                            bufferEnd--;
                            lineBuffer[bufferEnd] = 10;
                            // Without hyphenation, the break point the hyphen had set is
                            // withdrawn. With hyphenation, the join point becomes a break where a
                            // dash is drawn if the line has to end there.
                            if(!ReaderCanvas.hyphenate)
                            {
                                breakIndex = previousBreak;
                                hyphenWasBreak = previousHyphenBreak;
                            } else
                            {
                                previousBreak = breakIndex;
                                previousHyphenBreak = hyphenWasBreak;
                                breakIndex = bufferEnd;
                                hyphenWasBreak = true;
                            }
                        } else
                        if(lineBuffer[bufferEnd] == 10 && !afterReturn)
                        {
                            lineBuffer[bufferEnd] = 13;
                            newline = false;
                        }
                        // breakLoop means the byte is discarded: bufferEnd does not advance and
                        // the next read overwrites it.
                        if(lineBuffer[bufferEnd] == 10)
                            breakLoop = true;
                        else
                        if(lineBuffer[bufferEnd] == 12)
                        {
                            lineBuffer[bufferEnd] = 13;
                            pageBreak = true;
                        } else
                        if(lineBuffer[bufferEnd] == 9)
                        {
                            lineBuffer[bufferEnd] = 32;
                            blankLineState = 0;
                        } else
                        if(lineBuffer[bufferEnd] == 13)
                        {
                            // afterReturn is true only after a real CR, which is what lets a
                            // following LF be dropped.
                            afterReturn = newline;
                            // A CR after a '.' whose preceding byte is not in the range '.' to '9'
                            // ends a sentence. For example, "end." breaks, while "3." does not.
                            // The CR is kept as a forced break and the next line gets an indent.
                            if(ReaderCanvas.breakSentences && bufferEnd > 1 && lineBuffer[bufferEnd - 1] == 46 && (lineBuffer[bufferEnd - 2] < 46 || lineBuffer[bufferEnd - 2] > 57))
                            {
                                mergeTrailing = true;
                                breakLoop = false;
                            } else
                            if(ReaderCanvas.joinLines)
                            {
                                // When lines are joined, the first CR in a run becomes a space and
                                // the second is kept as a paragraph break. Later ones are dropped
                                // until a non-space byte resets blankLineState.
                                if(blankLineState == 0)
                                {
                                    lineBuffer[bufferEnd] = 32;
                                    blankLineState = 1;
                                } else
                                if(blankLineState == 1)
                                {
                                    blankLineState = 2;
                                    if(ReaderCanvas.breakSentences)
                                        mergeTrailing = true;
                                } else
                                {
                                    breakLoop = true;
                                }
                            } else
                            if(ReaderCanvas.breakSentences)
                                mergeTrailing = true;
                        } else
                        {
                            if(lineBuffer[bufferEnd] != 32)
                                blankLineState = 0;
                            afterReturn = false;
                        }
                        // With sentence breaking, a space after a sentence-ending '.' is also
                        // turned into a forced break, so every sentence starts on a new, indented
                        // line.
                        if(ReaderCanvas.breakSentences && lineBuffer[bufferEnd] == 32 && bufferEnd > 1 && lineBuffer[bufferEnd - 1] == 46 && (lineBuffer[bufferEnd - 2] < 46 || lineBuffer[bufferEnd - 2] > 57))
                        {
                            lineBuffer[bufferEnd] = 13;
                            mergeTrailing = true;
                            breakLoop = false;
                        }
                        if(!breakLoop)
                        {
                            // With space collapsing on, a space at the start of a line and every
                            // space after another space are dropped. afterSpace records that the
                            // previous byte was a space.
                            if(ReaderCanvas.trimSpaces && lineBuffer[bufferEnd] == 32)
                            {
                                if(bufferEnd == 0)
                                    breakLoop = true;
                                else
                                if(afterSpace)
                                    breakLoop = true;
                                else
                                    afterSpace = true;
                            } else
                            {
                                afterSpace = false;
                            }
                        }
                        if(!breakLoop)
                        {
                            // A hyphen break is allowed after a byte marked in hyphenAfter, when the
                            // byte before it is not a space and there is still room for the dash
                            // on this line.
                            if(ReaderCanvas.hyphenate && bufferEnd > 1 && hyphenAfter[lineBuffer[bufferEnd - 1] & 0xff] && lineBuffer[bufferEnd - 2] != 32 && lineWidth < (ReaderCanvas.screenWidth - scrollBarWidth - dashWidth) - leftMargin)
                            {
                                // previousBreak keeps the previous candidate so a hyphen break can be
                                // withdrawn at a joined line end.
                                previousBreak = breakIndex;
                                previousHyphenBreak = hyphenWasBreak;
                                breakIndex = bufferEnd;
                                hyphenWasBreak = true;
                            }
                            // A space or CR is a break point at its own index. In backward mode
                            // '.', ',', '-' and '?' are too, so the punctuation byte is not drawn
                            // on this line and is carried to the next one filled.
                            if(lineBuffer[bufferEnd] == 32 || lineBuffer[bufferEnd] == 13 || (!nextForward && (lineBuffer[bufferEnd] == 46 || lineBuffer[bufferEnd] == 44 || lineBuffer[bufferEnd] == 45 || lineBuffer[bufferEnd] == 63)))
                            {
                                previousBreak = breakIndex;
                                previousHyphenBreak = hyphenWasBreak;
                                breakIndex = bufferEnd;
                                hyphenWasBreak = false;
                            }
                            lineWidth += style.charWidth(lineBuffer[bufferEnd]);
                            // While the byte fits, stays within the buffer limit and is not a
                            // forced break, it is kept and reading continues. Otherwise the line
                            // is emitted below.
                            if(bufferEnd <= 95 && lineWidth <= ReaderCanvas.screenWidth - scrollBarWidth - leftMargin && lineBuffer[bufferEnd] != 13)
                            {
                                // Forward punctuation sets its break point after itself, so it
                                // stays on the line it ends.
                                if(nextForward && (lineBuffer[bufferEnd] == 46 || lineBuffer[bufferEnd] == 44 || lineBuffer[bufferEnd] == 45 || lineBuffer[bufferEnd] == 63))
                                {
                                    previousBreak = breakIndex;
                                    previousHyphenBreak = hyphenWasBreak;
                                    breakIndex = bufferEnd + 1;
                                    hyphenWasBreak = false;
                                }
                                bufferEnd++;
                                continue;
                            }
                            int wordEnd;
                            // With no break point, as in a word wider than the line, the line is
                            // cut at bufferEnd. The current byte then starts the next line.
                            if(breakIndex > 0)
                            {
                                wordEnd = breakIndex;
                            } else
                            {
                                wordEnd = bufferEnd;
                                breakIndex = wordEnd;
                            }
                            if(nextForward)
                            {
                                // For a hyphen break, the byte at the cut is replaced by '-' while
                                // the line is drawn and restored afterwards, so that byte starts
                                // the next line.
                                if(breakIndex > 0 && hyphenWasBreak)
                                {
                                    byte hold = lineBuffer[wordEnd];
                                    lineBuffer[wordEnd] = 45;
                                    // Lines ending a sentence or paragraph (mergeTrailing set) are
                                    // not justified. Otherwise justify widens the line and the cut
                                    // and end move by the inserted count.
                                    if(ReaderCanvas.justify && !mergeTrailing)
                                    {
                                        int inserted = justify(lineBuffer, wordEnd + 1, bufferEnd, ReaderCanvas.screenWidth - scrollBarWidth - leftMargin, spaceWidth);
                                        wordEnd += inserted;
                                        bufferEnd += inserted;
                                    }
                                    style.drawBytes(pageGraphics[slotIndex], leftMargin, (lineIndex * (style.lineHeight + ReaderCanvas.lineSpacing)) + topPadding, lineBuffer, 0, wordEnd + 1, false);
                                    lineBuffer[wordEnd] = hold;
                                } else
                                {
                                    if(ReaderCanvas.justify && !mergeTrailing)
                                    {
                                        int inserted = justify(lineBuffer, wordEnd, bufferEnd, ReaderCanvas.screenWidth - scrollBarWidth - leftMargin, spaceWidth);
                                        wordEnd += inserted;
                                        bufferEnd += inserted;
                                    }
                                    style.drawBytes(pageGraphics[slotIndex], leftMargin, (lineIndex * (style.lineHeight + ReaderCanvas.lineSpacing)) + topPadding, lineBuffer, 0, wordEnd, false);
                                }
                            } else
                            if(breakIndex > 0 && hyphenWasBreak)
                            {
                                // The byte at the cut is drawn on this line and then replaced by
                                // '-' in the buffer. The dash is then carried into the next line
                                // filled, and the final backward seek subtracts it again.
                                style.drawBytes(pageGraphics[slotIndex], leftMargin, ((linesPerPage - lineIndex) - 1) * (style.lineHeight + ReaderCanvas.lineSpacing) + topPadding, lineBuffer, 0, wordEnd + 1, true);
                                lineBuffer[wordEnd] = 45;
                            } else
                            {
                                // One space directly before the cut is left undrawn.
                                if(wordEnd > 0 && lineBuffer[wordEnd - 1] == 32)
                                    wordEnd--;
                                style.drawBytes(pageGraphics[slotIndex], leftMargin, ((linesPerPage - lineIndex) - 1) * (style.lineHeight + ReaderCanvas.lineSpacing) + topPadding, lineBuffer, 0, wordEnd, true);
                            }
                            // A space or CR at the cut is consumed instead of being carried to the
                            // next line.
                            if(lineBuffer[breakIndex] == 32 || lineBuffer[breakIndex] == 13)
                                breakIndex++;
                            // The +1 counts the current byte. For example, bufferEnd 20 with a
                            // space at 12 moves bytes 13 to 20 to the front, and bufferEnd becomes
                            // 8.
                            bufferEnd = (bufferEnd + 1) - breakIndex;
                            if(bufferEnd > 0)
                                System.arraycopy(lineBuffer, breakIndex, lineBuffer, 0, bufferEnd);
                            lineIndex++;
                            // The next line starts with the carried bytes, so their width is
                            // measured again.
                            lineWidth = style.measureBytes(lineBuffer, bufferEnd);
                            breakIndex = 0;
                            previousBreak = 0;
                            afterSpace = false;
                        }
                    }
                if(!cancelled)
                {
                    // On a full page, or after a form feed, bytes that were read but not drawn are
                    // given back by seeking. A backward page also takes off one byte for a carried
                    // dash, which never came from the document.
                    if(lineIndex >= linesPerPage || pageBreak)
                    {
                        if(nextForward)
                            ReaderCanvas.document.seek(ReaderCanvas.document.getPosition() - bufferEnd);
                        else
                            ReaderCanvas.document.seek(ReaderCanvas.document.getPosition() + bufferEnd - (hyphenWasBreak ? 1 : 0));
                    } else
                    {
                        // The page ended at the end of input, so the leftover bytes are drawn as
                        // its last row.
                        int row = nextForward ? lineIndex : (linesPerPage - lineIndex) - 1;
                        style.drawBytes(pageGraphics[slotIndex], leftMargin, (row * (style.lineHeight + ReaderCanvas.lineSpacing)) + topPadding, lineBuffer, 0, bufferEnd, !nextForward);
                    }
                    if(ReaderCanvas.showScrollBar)
                    {
                        Graphics g = pageGraphics[slotIndex];
                        g.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
                        g.setGrayScale(AppUi.getWhiteValue());
                        // The bar height is taken off the track wherever the bar is. topPadding is
                        // reused below as the track's top edge.
                        int trackHeight = ReaderCanvas.screenHeight;
                        if(ReaderCanvas.barPosition != 0)
                            trackHeight -= ReaderCanvas.barHeight;
                        topPadding = 0;
                        if(ReaderCanvas.barPosition == 1)
                            topPadding = ReaderCanvas.barHeight;
                        // In MIDP, stroke style 1 is dotted and 0 is solid, so the track is drawn
                        // dotted and the thumb solid.
                        g.setStrokeStyle(1);
                        g.drawLine(ReaderCanvas.screenWidth - 1, topPadding, ReaderCanvas.screenWidth - 1, (topPadding + trackHeight) - 1);
                        g.drawLine(ReaderCanvas.screenWidth - 2, topPadding + 1, ReaderCanvas.screenWidth - 2, (topPadding + trackHeight) - 1 - 1);
                        // For example, with a track height of 72, the bar on top (8) and 50
                        // percent: 50 * 67 / 100 = 33, so the thumb starts at y 41 and spans 6
                        // pixels.
                        int thumbY = percentAt(targetPosition) * (trackHeight - 5) / 100 + topPadding;
                        g.setStrokeStyle(0);
                        g.drawLine(ReaderCanvas.screenWidth - 1, thumbY, ReaderCanvas.screenWidth - 1, thumbY + 5);
                        g.drawLine(ReaderCanvas.screenWidth - 2, thumbY, ReaderCanvas.screenWidth - 2, thumbY + 5);
                        g.drawLine(ReaderCanvas.screenWidth - 2, topPadding + 0, ReaderCanvas.screenWidth, topPadding + 0);
                        g.drawLine(ReaderCanvas.screenWidth - 2, (topPadding + trackHeight) - 1, ReaderCanvas.screenWidth, (topPadding + trackHeight) - 1);
                        g.setGrayScale(AppUi.getBlackValue());
                        // Separator lines one pixel above and below the thumb are only drawn when
                        // these checks leave room for them.
                        if(thumbY >= 2)
                            g.drawLine(ReaderCanvas.screenWidth - 2, thumbY - 1, ReaderCanvas.screenWidth, thumbY - 1);
                        if(thumbY + 5 <= trackHeight - 2)
                            g.drawLine(ReaderCanvas.screenWidth - 2, thumbY + 6, ReaderCanvas.screenWidth, thumbY + 6);
                    }
                    // The slot's range is taken from the target and the document position left
                    // after the seek. For a backward page that position is the page's start.
                    if(nextForward)
                    {
                        slotStart[slotIndex] = targetPosition;
                        slotEnd[slotIndex] = ReaderCanvas.document.getPosition();
                    } else
                    {
                        slotEnd[slotIndex] = targetPosition;
                        slotStart[slotIndex] = ReaderCanvas.document.getPosition();
                    }
                } else
                {
                    // A cancelled page is incomplete, so the slot is marked empty and findSlot
                    // will not reuse it.
                    slotStart[slotIndex] = -1;
                    slotEnd[slotIndex] = -1;
                }
                // Paging back reached the start of the document: render the first page forwards instead.
                if(command == STATE_PREV_PAGE && slotStart[slotIndex] == 0)
                {
                    // Paging back reached offset 0, so the same slot is redrawn forward from 0.
                    // That fills the page from the top row down.
                    setCommand(STATE_NEXT_PAGE);
                    targetPosition = 0;
                    break;
                }
                setCommand(STATE_IDLE);
                break;

            case STATE_LOAD:
                // Loader.load runs on this thread; cancelAndWait can stop it through
                // Loader.cancelRequested.
                Loader.load(pendingUrl, pendingTarget, pendingRaw);
                pendingUrl = null;
                pendingTarget = null;
                setCommand(STATE_IDLE);
                break;

            case STATE_SEARCH:
                if(searchText != null)
                {
                    // The query goes through the decoder's prepareQuery before matching, and the
                    // window text goes through decode.
                    searchText = MIDlet1.decoder.prepareQuery(searchText);
                    // The start is clamped to 0 through length - 1.
                    if(searchPosition < 0)
                        searchPosition = 0;
                    if(searchPosition > ReaderCanvas.document.length - 1)
                        searchPosition = ReaderCanvas.document.length - 1;
                    ReaderCanvas.document.seek(searchPosition);
                    AppUi.collectGarbageIfLow();
                    // The buffer is allocated for each search, after a memory check.
                    byte buf[] = new byte[chunkSize];
                    int n = 0;
                    String window = "";
                    boolean found = false;
                    int queryLength = searchText.length();
                    int basePosition = 0;
                    int pos = 0;
                    while(!ReaderCanvas.document.eof() && !cancelled)
                    {
                        if(n == 0)
                        {
                            // basePosition is the document position matching index 0 of window;
                            // the arithmetic counts one byte per window character.
                            basePosition = ReaderCanvas.document.getPosition();
                            n = ReaderCanvas.document.readBytes(buf, 0, chunkSize);
                            window = MIDlet1.decoder.decode(1, false, style.codePage, buf, 0, n, false);
                        } else
                        {
                            // Keep the tail of the previous chunk so matches across chunk borders are found.
                            basePosition = ReaderCanvas.document.getPosition() - (queryLength - 1);
                            n = ReaderCanvas.document.readBytes(buf, 0, chunkSize);
                            // The last queryLength - 1 characters of the previous window are kept
                            // in front of the new chunk.
                            window = (new StringBuilder()).append(window.substring(window.length() - (queryLength - 1), window.length())).append(MIDlet1.decoder.decode(1, false, style.codePage, buf, 0, n, false)).toString();
                        }
                        if((pos = window.indexOf(searchText)) >= 0)
                        {
                            // For example, basePosition 4096 and pos 10 give a match at 4106.
                            searchPosition = basePosition + pos;
                            found = true;
                            break;
                        }
                        if(ReaderCanvas.document.length > 0)
                        {
                            // Progress is scaled to AppUi.PROGRESS_STEPS rather than to 100.
                            progressPercent = (ReaderCanvas.document.getPosition() * AppUi.PROGRESS_STEPS) / ReaderCanvas.document.length;
                            continue;
                        }
                        progressPercent = 0;
                    }

                    // A search that ran out of text or was cancelled reports -1. Clearing
                    // searchText marks the request as handled.
                    if(!found)
                        searchPosition = -1;
                    searchText = null;
                }
                // Both search and flush end with a document flush before returning to idle.
                ReaderCanvas.document.flush();
                setCommand(STATE_IDLE);
                break;

            case STATE_FLUSH:
                ReaderCanvas.document.flush();
                setCommand(STATE_IDLE);
                break;
            }
        } while(true);
    }

    public final void shutdown()
    {
        // The running job is stopped first. Then stopped is set, and the pulse lets the waiting
        // worker see it and leave its loop. join waits for the worker to end.
        cancelAndWait();
        stopped = true;
        try
        {
            signal.pulse();
            worker.join();
        }
        catch(Exception e) { }
    }

    private boolean findSlot(int wantStart, int wantEnd)
    {
        // The first slot in index order wins. A slot matches on its start, or on its end if its
        // range is not empty. Callers pass -2 for the side they do not want to match on.
        for(byte i = 0; i < 4; i++)
            if(slotStart[i] == wantStart || (slotEnd[i] == wantEnd && slotStart[i] != slotEnd[i]))
            {
                slotIndex = i;
                return true;
            }

        return false;
    }

    public final int releaseSlot(int discardPosition)
    {
        cancelAndWait();
        // If a slot starts at discardPosition it becomes slotIndex; otherwise slotIndex is left
        // unchanged. The slot before it in the ring is then emptied and its index returned. For
        // example, a match in slot 0 frees slot 3.
        findSlot(discardPosition, -2);
        if(--slotIndex < 0)
            slotIndex = 3;
        slotStart[slotIndex] = -1;
        slotEnd[slotIndex] = -1;
        return slotIndex;
    }

    public final boolean isIdle()
    {
        return command == STATE_IDLE;
    }

}
