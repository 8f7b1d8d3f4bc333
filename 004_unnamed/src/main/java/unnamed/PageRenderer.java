/*
 * Lays out the text of BookCanvas.book into four off-screen page images on a minimum-priority
 * worker thread. Public calls first pause, which raises interrupted and polls every 50 ms until op
 * is OP_IDLE, then set fields and call setOp, which stores the operation and wakes run through
 * signal. run reads bytes forward or backward from targetPosition, then wraps, hyphenates and
 * optionally justifies them into the current slot. It records that slot's byte range and returns
 * op to OP_IDLE. findSlot lets a page that is already laid out be shown again without redrawing
 * it.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageRenderer implements Runnable
{
    private static final int OP_IDLE = 0;
    private static final int OP_NEXT = 1;
    private static final int OP_PREV = 2;
    private static final int OP_LOAD = 3;
    private static final int OP_SEARCH = 4;
    private static final int OP_FLUSH = 5;
    /**
     * Size of each chunk read while searching. It is static, so the most recently built renderer
     * sets it.
     */
    private static int pageBufferSize;
    public final int slotCount;
    /**
     * For each slot, the book positions where its page starts and ends; -1 in both marks the slot
     * as empty.
     */
    public int slotStart[];
    public int slotEnd[];
    public Image slotImages[];
    public ExtendedImage slotExtImages[];
    public Graphics slotGraphics[];
    /**
     * Slot the worker draws into. goForward and goBackward step it round-robin, and findSlot
     * points it at a reusable page.
     */
    public int currentSlot;
    /**
     * Search progress, from 0 to 70 in proportion to the read position; each load, search and
     * flush resets it to 0.
     */
    public static int progress;
    public static int loadedKb;
    public static int totalKb;
    public static boolean skipping;
    /**
     * Holds the byte offset where a search starts; when the search finishes, it holds the offset
     * of the match, or -1.
     */
    public int searchPosition;
    public String searchText;
    public FontBase style;
    public static int linesPerPage;
    /**
     * pause and abort set this to make the render and search loops stop early; queuing a new
     * operation clears it.
     */
    private boolean interrupted;
    private boolean stopped;
    private int op;
    /**
     * Book position the page is built from: its first byte when going forward, its end when going
     * backward.
     */
    public int targetPosition;
    private String loadName;
    private boolean loadRaw;
    private ByteSource loadSource;
    /**
     * Indexed by byte value; true marks bytes after which a word may be split with a dash.
     */
    private boolean breakChars[];
    private int dashWidth;
    private Thread worker;
    /**
     * Index in the line buffer where the current line will be cut; justifyLine moves it when it
     * inserts spaces before it.
     */
    private int breakIndex;
    private Signal signal;

    public PageRenderer( int width, int height )
    {
        slotCount = 4;
        slotStart = new int[slotCount];
        slotEnd = new int[slotCount];
        slotImages = new Image[slotCount];
        slotExtImages = new ExtendedImage[slotCount];
        slotGraphics = new Graphics[slotCount];
        currentSlot = 0;
        breakChars = new boolean[256];
        Resources.collectGarbageIfLow();
        // Devices reporting at most 300000 bytes of heap get a 512-byte search chunk; the rest
        // get 4096.
        pageBufferSize = Runtime.getRuntime().totalMemory() <= 300000 ? 512 : 4096;
        signal = new Signal();
        interrupted = false;
        stopped = false;
        op = OP_IDLE;
        loadName = null;
        loadSource = null;
        searchPosition = 0;
        searchText = null;
        for( int i = 0; i < slotCount; i++ )
        {
            // Each image gets an ExtendedImage wrapper, which is used to clear it, and a Graphics,
            // which is used to draw into it.
            slotImages[i] = Image.createImage(Resources.alignedWidth( width ), height);
            slotExtImages[i] = new ExtendedImage( slotImages[i] );
            slotGraphics[i] = slotImages[i].getGraphics();
        }

        clearSlots();
        worker = new Thread( this );
        // The worker starts at once and blocks in run until the first setOp.
        worker.start();
        worker.setPriority( Thread.MIN_PRIORITY );
    }

    /**
     * op must be set before signalling, because the woken worker reads it to choose what to do.
     */
    private void setOp( int newOp )
    {
        op = newOp;
        signal.signal();
    }

    private void clearSlots()
    {
        for( int i = 0; i < slotCount; i++ )
        {
            slotStart[i] = -1;
            slotEnd[i] = -1;
        }

    }

    /**
     * A null argument keeps the current style, which must then already be set, and the derived
     * data is still rebuilt.
     */
    public final void setStyle( FontBase font )
    {
        if( font != null )
        {
            style = font;
        }
        // 45 is '-', the dash drawn at hyphenation points.
        dashWidth = style.measureByte((byte)45);
        for( int i = 0; i < 256; i++ )
        {
            breakChars[i] = false;
        }

        byte table[] = null;
        if( style.codePage > 0 )
        {
            table = CharTables.tables[style.codePage - 1];
        }
        // Break characters come from Resources.strings[98]. Characters from '\200' up are mapped
        // through the code page table at c - 128, and the rest are used directly as byte values.
        int count = Resources.strings[98].length();
        for( int i = 0; i < count; i++ )
        {
            char c = Resources.strings[98].charAt( i );
            if( c >= '\200' && table != null )
            {
                breakChars[table[c - 128] & 0xff] = true;
            } else
            {
                breakChars[c] = true;
            }
        }

        // Example: screenHeight 79 and lineSpacing 1 give 81; with lineHeight 8 that makes 81 / 9 = 9
        // lines.
        int height = (BookCanvas.screenHeight + 1) + BookCanvas.lineSpacing;
        if( BookCanvas.barPosition != 0 )
        {
            height -= BookCanvas.statusBarHeight + 1;
        }
        if( BookCanvas.topMargin )
        {
            height--;
        }
        linesPerPage = height / (style.lineHeight + BookCanvas.lineSpacing);
        // Pages laid out with the old font or line count are no longer valid.
        clearSlots();
    }

    /**
     * A style must be installed with setStyle before the next page is rendered.
     */
    public final void release()
    {
        style = null;
        Resources.collectGarbageIfLow();
    }

    /**
     * Returns false when findSlot finds a slot whose page starts at page and makes it current.
     * Returns true when a forward render of page is started or is already running. An end of -2
     * never matches, because ends are -1 or book positions.
     */
    public final boolean goForward( int page )
    {
        if( op == OP_NEXT && targetPosition == page && !interrupted )
        {
            return true;
        }
        // The worker must be idle before currentSlot and targetPosition change under it.
        pause();
        if( findSlot( page, -2 ) )
        {
            return false;
        }
        // Moves to the next slot, wrapping from 3 back to 0, and overwrites the page held there.
        if( ++currentSlot == slotCount )
        {
            currentSlot = 0;
        }
        targetPosition = page;
        interrupted = false;
        setOp( OP_NEXT );
        return true;
    }

    /**
     * Mirrors goForward, but looks for a non-empty slot whose page ends at page, and steps the
     * slot backward, wrapping from 0 to 3.
     */
    public final boolean goBackward( int page )
    {
        if( op == OP_PREV && targetPosition == page && !interrupted )
        {
            return true;
        }
        pause();
        if( findSlot( -2, page ) )
        {
            return false;
        }
        if( --currentSlot < 0 )
        {
            currentSlot = slotCount - 1;
        }
        targetPosition = page;
        interrupted = false;
        setOp( OP_PREV );
        return true;
    }

    /**
     * Resets the load counters. The worker then passes name, source and raw to
     * HttpDownloader.download and drops its references when that call returns.
     */
    public final void startLoad( String name, ByteSource source, boolean raw )
    {
        pause();
        progress = 0;
        loadedKb = 0;
        totalKb = 0;
        skipping = true;
        loadName = name;
        loadRaw = raw;
        loadSource = source;
        interrupted = false;
        setOp( OP_LOAD );
    }

    /**
     * The result is in searchPosition once isIdle returns true.
     */
    public final void startSearch( String text, int start )
    {
        pause();
        progress = 0;
        searchPosition = start;
        searchText = text;
        interrupted = false;
        setOp( OP_SEARCH );
    }

    public final void flush()
    {
        pause();
        progress = 0;
        interrupted = false;
        setOp( OP_FLUSH );
    }

    /**
     * Blocks the caller until the worker is idle. It raises interrupted, sets
     * HttpDownloader.cancelled and cancels the book if there is one, then sleeps in 50 ms steps
     * while op is not OP_IDLE. Any exception while waiting ends the wait early.
     */
    public final void pause()
    {
        interrupted = true;
        HttpDownloader.cancelled = true;
        try
        {
            if( BookCanvas.book != null )
            {
                BookCanvas.book.cancel();
            }
            while( op != OP_IDLE )
            {
                Thread.sleep( 50L );
            }
        }
        catch( Exception exception )
        {
            return;
        }
    }

    /**
     * Unlike pause, this returns at once without waiting, and BookCanvas.book must not be null.
     */
    public final void abort()
    {
        interrupted = true;
        BookCanvas.book.cancel();
    }

    /**
     * Percentage of the book before position: 2500 of 10000 bytes gives 25, and an empty book
     * gives 100.
     */
    private int scrollPercent( int position )
    {
        synchronized( BookCanvas.book )
        {
            if( BookCanvas.book.length > 0 )
            {
                return (position * 100) / BookCanvas.book.length;
            } else
            {
                return 100;
            }
        }
    }

    // Widens the gaps between words until the line fills maxWidth; returns the number of spaces inserted.
    private int justifyLine( byte line[], int length, int end, int maxWidth, int spaceWidth )
    {
        int width = style.measureBytes( line, length );
        int added = 0;
        // Trailing spaces stay in the buffer, but their width is subtracted so they do not count
        // toward filling the line.
        while( length > 0 && line[length - 1] == 32 )
        {
            length--;
            width -= spaceWidth;
        }

        int passes = 0;
        int pos;
        // start is the first non-space byte, so leading spaces such as a paragraph indent are
        // never widened.
        for( pos = 0; pos < length && line[pos] == 32; pos++ ) { }
        int start = pos;
        // Width is tracked by adding spaceWidth for each insert instead of remeasuring. With width
        // 90, maxWidth 100 and spaceWidth 3, three spaces are added (93, 96, 99). Keeping end
        // below 95 lets the shifted bytes fit the 100-byte buffer.
        while( (width + spaceWidth <= maxWidth) && end < 95 )
        {
            for( ; pos < length && line[pos] != 32; pos++ ) { }
            // Reaching the end without finding a gap completes one sweep. The loop gives up after
            // the third sweep, which also ends lines that have no inner gaps.
            if( pos == length )
            {
                passes++;
                if( passes != 3 )
                {
                    pos = start;
                } else
                {
                    break;
                }
                continue;
            }
            // Shifts line[pos..end] one place to the right, including carried-over bytes past
            // length, to open one extra space in this gap.
            int count = (end - pos) + 1;
            if( count > 0 )
            {
                System.arraycopy( line, pos, line, pos + 1, count );
            }
            length++;
            end++;
            added++;
            // Keeps breakIndex on the same byte after the shift.
            if( pos <= breakIndex )
            {
                breakIndex++;
            }
            // Skips the rest of this gap so the next insert goes into the following gap, which
            // spreads the added spaces across the line.
            for( ; pos < length && line[pos] == 32; pos++ ) { }
            if( pos >= length )
            {
                pos = start;
            }
            width += spaceWidth;
        }

        return added;
    }

    /**
     * Worker loop: waits for signal, then runs the operation in op. Each of the five operations
     * ends by calling setOp, normally with OP_IDLE, and any Exception also resets op to OP_IDLE,
     * which releases pause. shutdown sets stopped and signals, and the loop exits at its next
     * check.
     */
    public final void run()
    {
        // Holds the line being built plus the bytes carried over from the last cut.
        byte line[] = new byte[100];
        // Whether a dash must be drawn at breakIndex; the prev values let a withdrawn break point
        // restore the one before it.
        boolean hyphenAtBreak = false;
        boolean prevHyphenAtBreak = false;
        do
        {
            if( stopped )
            {
                break;
            }
            MIDlet1.canvas.sync();
            signal.waitTimeout( Signal.INFINITE );
            try {
            switch( op )
            {
            case OP_NEXT:
            case OP_PREV:
            {
                // A target past the end is clamped; going forward from the very end draws only
                // "EOF".
                if( targetPosition >= BookCanvas.book.length )
                {
                    targetPosition = BookCanvas.book.length;
                }
                BookCanvas.book.seek( targetPosition );
                int lineNo = 0;
                int len = 0;
                breakIndex = 0;
                int prevBreak = 0;
                int width = 0;
                // Width of a space (byte 32); a negative value is replaced by 1.
                int spaceWidth = style.measureByte( (byte)32 );
                if( spaceWidth < 0 )
                {
                    spaceWidth = 1;
                }
                int rightMargin;
                // Three pixels on the right are reserved for the scroll bar, which is drawn in the
                // two rightmost columns.
                if( BookCanvas.showScrollBar )
                {
                    rightMargin = 3;
                } else
                {
                    rightMargin = 0;
                }
                int leftMargin;
                if( BookCanvas.leftMargin )
                {
                    leftMargin = 1;
                } else
                {
                    leftMargin = 0;
                }
                int top;
                if( BookCanvas.topMargin )
                {
                    top = 1;
                } else
                {
                    top = 0;
                }
                // With barPosition 1 the status bar takes the top rows, so text starts below it.
                if( BookCanvas.barPosition == 1 )
                {
                    top += BookCanvas.statusBarHeight + 1;
                }
                // With joinLines, counts line ends in a row. The first becomes a space (state 1),
                // the second stays a line end (state 2), and later ones are dropped. Tabs and
                // non-space bytes reset the count.
                int crState = 0;
                boolean lastSpace = false;
                boolean pageBreak = false;
                boolean eof = false;
                boolean newParagraph = false;
                // Set after a real CR. While it is set, LF bytes are dropped, so CR LF counts as
                // one line end; an LF with no CR before it becomes a line end itself.
                boolean afterCr = false;
                // Captured once because op can be changed to OP_IDLE by the time the page is
                // finished.
                boolean forward = op == OP_NEXT;
                slotExtImages[currentSlot].clear( (byte)Resources.paperColor() );
                slotGraphics[currentSlot].setClip( 0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight );
                if( BookCanvas.book.length == targetPosition && op == OP_NEXT )
                {
                    style.drawText( slotGraphics[currentSlot], 0, top, "EOF" );
                } else
                {
                    // Each pass appends one byte at line[len]. Backward reads arrive in reverse
                    // order, which is why backward lines are drawn reversed and from the bottom
                    // row up.
                    while( lineNo < linesPerPage && !interrupted && !pageBreak && !eof )
                    {
                        if( forward )
                        {
                            // The line after a paragraph end starts with one space as an indent.
                            if( newParagraph )
                            {
                                line[len] = 32;
                                len++;
                                newParagraph = false;
                                width += style.measureByte( (byte)32 );
                            }
                            eof = !BookCanvas.book.readByteInto( line, len );
                        } else
                        {
                            eof = !BookCanvas.book.readPrevious( line, len );
                        }
                        if( eof )
                        {
                            continue;
                        }
                        boolean skip = false;
                        boolean realCr = true;
                        // A CR right after '-' (bytes 13 and 45) marks a word split across source
                        // lines. The dash slot is overwritten with LF, which is dropped below, so
                        // the two halves join. With hyphenate, the join point becomes a dash
                        // break; otherwise the break point before it is restored.
                        if( BookCanvas.joinHyphens && line[len] == 13 && len >= 1 && line[len - 1] == 45 )
                        {
                            line[--len] = 10;
                            if( BookCanvas.hyphenate )
                            {
                                prevBreak = breakIndex;
                                prevHyphenAtBreak = hyphenAtBreak;
                                breakIndex = len;
                                hyphenAtBreak = true;
                            } else
                            {
                                breakIndex = prevBreak;
                                hyphenAtBreak = prevHyphenAtBreak;
                            }
                        } else if( line[len] == 10 && !afterCr )
                        {
                            line[len] = 13;
                            realCr = false;
                        }
                        // LF is dropped, form feed (12) ends both the line and the page, and tab
                        // (9) becomes a space.
                        if( line[len] == 10 )
                        {
                            skip = true;
                        } else if( line[len] == 12 )
                        {
                            pageBreak = true;
                            line[len] = 13;
                        } else if( line[len] == 9 )
                        {
                            line[len] = 32;
                            crState = 0;
                        } else if( line[len] == 13 )
                        {
                            afterCr = realCr;
                            // A line end after '.' starts a new paragraph unless the byte before
                            // the dot is in the range '.' to '9'. So "end." qualifies and "3."
                            // does not.
                            if( BookCanvas.breakSentences && len > 1 && line[len - 1] == 46 && (line[len - 2] < 46 || line[len - 2] > 57) )
                            {
                                newParagraph = true;
                            } else if( BookCanvas.joinLines )
                            {
                                if( crState == 0 )
                                {
                                    line[len] = 32;
                                    crState = 1;
                                } else if( crState == 1 )
                                {
                                    crState = 2;
                                    if( BookCanvas.breakSentences )
                                    {
                                        newParagraph = true;
                                    }
                                } else
                                {
                                    skip = true;
                                }
                            } else if( BookCanvas.breakSentences )
                            {
                                newParagraph = true;
                            }
                        } else
                        {
                            if( line[len] != 32 )
                            {
                                crState = 0;
                            }
                            afterCr = false;
                        }
                        // A space after such a sentence-ending dot also becomes a line end, even
                        // if it was about to be skipped.
                        if( BookCanvas.breakSentences && line[len] == 32 && len > 1 && line[len - 1] == 46 && (line[len - 2] < 46 || line[len - 2] > 57) )
                        {
                            line[len] = 13;
                            newParagraph = true;
                            skip = false;
                        }
                        if( !skip )
                        {
                            // trimSpaces drops a space at the start of the line and any space
                            // directly after another space.
                            if( BookCanvas.trimSpaces && line[len] == 32 )
                            {
                                if( len == 0 )
                                {
                                    skip = true;
                                } else if( lastSpace )
                                {
                                    skip = true;
                                } else
                                {
                                    lastSpace = true;
                                }
                            } else
                            {
                                lastSpace = false;
                            }
                        }
                        if( skip )
                        {
                            continue;
                        }
                        // Dash break point: the previous byte is a break character, the byte
                        // before that is not a space, and the line still has room for a dash.
                        if( BookCanvas.hyphenate && len > 1 && breakChars[line[len - 1] & 0xff] && line[len - 2] != 32 && width < (BookCanvas.screenWidth - rightMargin - dashWidth - leftMargin) )
                        {
                            prevBreak = breakIndex;
                            prevHyphenAtBreak = hyphenAtBreak;
                            breakIndex = len;
                            hyphenAtBreak = true;
                        }
                        // Spaces and line ends are break points, and their byte is dropped at the
                        // cut. Going backward, '.', ',', '-' and '?' are break points too, with
                        // the cut before the mark so it stays at the end of the earlier line.
                        if( line[len] == 32 || line[len] == 13 || (!forward && (line[len] == 46 || line[len] == 44 || line[len] == 45 || line[len] == 63)) )
                        {
                            prevBreak = breakIndex;
                            prevHyphenAtBreak = hyphenAtBreak;
                            breakIndex = len;
                            hyphenAtBreak = false;
                        }
                        width += style.measureByte( line[len] );
                        // A line is emitted when the buffer passes 95 bytes, the width exceeds the
                        // usable width, or a line end is read. If there is no break point, the
                        // whole buffer is cut, so a word longer than a line is split without a
                        // dash.
                        if( len > 95 || width > (BookCanvas.screenWidth - rightMargin - leftMargin) || line[len] == 13 )
                        {
                            int cut;
                            if( breakIndex > 0 )
                            {
                                cut = breakIndex;
                            } else
                            {
                                cut = len;
                                breakIndex = cut;
                            }
                            if( forward )
                            {
                                // The '-' is written at cut only while cut + 1 bytes are drawn;
                                // the byte is then restored for the carried text.
                                if( breakIndex > 0 && hyphenAtBreak )
                                {
                                    byte saved = line[cut];
                                    line[cut] = 45;
                                    // justifyLine runs only when BookCanvas.justify is set, and
                                    // never on a paragraph's last line.
                                    if( BookCanvas.justify && !newParagraph )
                                    {
                                        int added = justifyLine( line, cut + 1, len, BookCanvas.screenWidth - rightMargin - leftMargin, spaceWidth );
                                        cut += added;
                                        len += added;
                                    }
                                    style.drawBytes( slotGraphics[currentSlot], leftMargin, lineNo * (style.lineHeight + BookCanvas.lineSpacing) + top, line, 0, cut + 1, false );
                                    line[cut] = saved;
                                } else
                                {
                                    if( BookCanvas.justify && !newParagraph )
                                    {
                                        int added = justifyLine( line, cut, len, BookCanvas.screenWidth - rightMargin - leftMargin, spaceWidth );
                                        cut += added;
                                        len += added;
                                    }
                                    style.drawBytes( slotGraphics[currentSlot], leftMargin, lineNo * (style.lineHeight + BookCanvas.lineSpacing) + top, line, 0, cut, false );
                                }
                            } else if( breakIndex > 0 && hyphenAtBreak )
                            {
                                // Backward, line[cut] is drawn on this later line and its carried
                                // copy is replaced by '-'. The earlier line, drawn on the row
                                // above, therefore ends with the dash.
                                style.drawBytes( slotGraphics[currentSlot], leftMargin, (linesPerPage - lineNo - 1) * (style.lineHeight + BookCanvas.lineSpacing) + top, line, 0, cut + 1, true );
                                line[cut] = 45;
                            } else
                            {
                                // Drops the space at cut - 1, which would otherwise appear first
                                // on the reversed line.
                                if( cut > 0 && line[cut - 1] == 32 )
                                {
                                    cut--;
                                }
                                style.drawBytes( slotGraphics[currentSlot], leftMargin, (linesPerPage - lineNo - 1) * (style.lineHeight + BookCanvas.lineSpacing) + top, line, 0, cut, true );
                            }
                            // Removes the space or line end at the break, then moves the unused
                            // bytes, including the current byte, to the front. With len 40 and a
                            // space at breakIndex 30, bytes 31 to 40 become the 10 bytes of the
                            // next line.
                            if( line[breakIndex] == 32 || line[breakIndex] == 13 )
                            {
                                breakIndex++;
                            }
                            len = (len + 1) - breakIndex;
                            if( len > 0 )
                            {
                                System.arraycopy( line, breakIndex, line, 0, len );
                            }
                            lineNo++;
                            width = style.measureBytes( line, len );
                            breakIndex = 0;
                            prevBreak = 0;
                            lastSpace = false;
                        } else
                        {
                            // Going forward, a punctuation mark allows a cut just after it, which
                            // keeps the mark at the end of its line.
                            if( forward && (line[len] == 46 || line[len] == 44 || line[len] == 45 || line[len] == 63) )
                            {
                                prevBreak = breakIndex;
                                prevHyphenAtBreak = hyphenAtBreak;
                                breakIndex = len + 1;
                                hyphenAtBreak = false;
                            }
                            len++;
                        }
                    }
                }
                if( !interrupted )
                {
                    // A page that ended early at end of data draws its leftover bytes as its last
                    // line.
                    if( lineNo < linesPerPage && !pageBreak )
                    {
                        int row;
                        if( op == OP_NEXT )
                        {
                            row = lineNo;
                        } else
                        {
                            row = (linesPerPage - lineNo) - 1;
                        }
                        style.drawBytes( slotGraphics[currentSlot], leftMargin, row * (style.lineHeight + BookCanvas.lineSpacing) + top, line, 0, len, !forward );
                    } else if( forward )
                    {
                        // A full page leaves bytes in line that were read but not drawn; moving
                        // the book position back over them makes the next page start with them.
                        BookCanvas.book.seek( BookCanvas.book.position() - len );
                    } else
                    {
                        // Backward, the undrawn bytes lie after the position, so it moves forward
                        // over them, minus one for a dash that is not in the book.
                        BookCanvas.book.seek( BookCanvas.book.position() + len - (hyphenAtBreak ? 1 : 0) );
                    }
                    // Scroll bar in the two rightmost columns: a dotted track, a solid six-pixel
                    // thumb, end caps, and ink ticks just above and below the thumb.
                    if( BookCanvas.showScrollBar )
                    {
                        Graphics g = slotGraphics[currentSlot];
                        g.setClip( 0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight );
                        g.setGrayScale( Resources.paperColor() );
                        int barHeight = BookCanvas.screenHeight;
                        if( BookCanvas.barPosition != 0 )
                        {
                            barHeight -= BookCanvas.statusBarHeight;
                        }
                        int barTop = 0;
                        if( BookCanvas.barPosition == 1 )
                        {
                            barTop = BookCanvas.statusBarHeight;
                        }
                        g.setStrokeStyle( Graphics.DOTTED );
                        g.drawLine( BookCanvas.screenWidth - 1, barTop, BookCanvas.screenWidth - 1, (barTop + barHeight) - 1 );
                        g.drawLine( BookCanvas.screenWidth - 2, barTop + 1, BookCanvas.screenWidth - 2, (barTop + barHeight) - 1 - 1 );
                        // The thumb top runs from barTop at 0% to barTop + barHeight - 5 at 100%;
                        // 50% of an 80-pixel bar at barTop 0 gives 37.
                        int thumb = (scrollPercent( targetPosition ) * (barHeight - 5)) / 100 + barTop;
                        g.setStrokeStyle( Graphics.SOLID );
                        g.drawLine( BookCanvas.screenWidth - 1, thumb, BookCanvas.screenWidth - 1, thumb + 5 );
                        g.drawLine( BookCanvas.screenWidth - 2, thumb, BookCanvas.screenWidth - 2, thumb + 5 );
                        g.drawLine( BookCanvas.screenWidth - 2, 0 + barTop, BookCanvas.screenWidth, 0 + barTop );
                        g.drawLine( BookCanvas.screenWidth - 2, (barTop + barHeight) - 1, BookCanvas.screenWidth, (barTop + barHeight) - 1 );
                        g.setGrayScale( Resources.inkColor() );
                        if( thumb >= 2 )
                        {
                            g.drawLine( BookCanvas.screenWidth - 2, thumb - 1, BookCanvas.screenWidth, thumb - 1 );
                        }
                        if( thumb + 5 <= barHeight - 2 )
                        {
                            g.drawLine( BookCanvas.screenWidth - 2, thumb + 5 + 1, BookCanvas.screenWidth, thumb + 5 + 1 );
                        }
                    }
                    if( forward )
                    {
                        // A slot always records start in slotStart and end in slotEnd, whatever
                        // the direction.
                        slotStart[currentSlot] = targetPosition;
                        slotEnd[currentSlot] = BookCanvas.book.position();
                    } else
                    {
                        slotEnd[currentSlot] = targetPosition;
                        slotStart[currentSlot] = BookCanvas.book.position();
                    }
                } else
                {
                    // An interrupted page is marked empty so findSlot does not return it for a
                    // real position.
                    slotStart[currentSlot] = -1;
                    slotEnd[currentSlot] = -1;
                }
                // A backward render that reached the start of the book is redone forward from 0
                // into the same slot, so the first page is laid out top-down. Because the worker
                // signals itself, its next wait returns at once.
                if( op == OP_PREV && slotStart[currentSlot] == 0 )
                {
                    setOp( OP_NEXT );
                    targetPosition = 0;
                } else
                {
                    setOp( OP_IDLE );
                }
                continue;
            }

            case OP_LOAD:
                HttpDownloader.download( loadName, loadSource, loadRaw );
                loadName = null;
                loadSource = null;
                setOp( OP_IDLE );
                continue;

            case OP_SEARCH:
                if( searchText == null )
                {
                    break;
                }
                searchText = MIDlet1.charTables.normalize( searchText );
                if( searchPosition < 0 )
                {
                    searchPosition = 0;
                }
                if( searchPosition > BookCanvas.book.length - 1 )
                {
                    searchPosition = BookCanvas.book.length - 1;
                }
                BookCanvas.book.seek( searchPosition );
                Resources.collectGarbageIfLow();
                byte chunk[] = new byte[pageBufferSize];
                int count = 0;
                String text = "";
                boolean found = false;
                int queryLength = searchText.length();
                while( !BookCanvas.book.atEnd() && !interrupted )
                {
                    int chunkStart;
                    if( count == 0 )
                    {
                        chunkStart = BookCanvas.book.position();
                        count = BookCanvas.book.readBytes( chunk, 0, pageBufferSize );
                        text = MIDlet1.charTables.decode( 1, false, style.codePage, chunk, 0, count, false );
                    } else
                    {
                        // After the first chunk, the last queryLength - 1 decoded characters are
                        // kept in front of the new chunk, so a match that crosses the boundary is
                        // still found, and chunkStart moves back by the same amount. With 512-byte
                        // chunks and a 5-character query, a match at index 2 in the second round
                        // is at byte start + 510.
                        chunkStart = BookCanvas.book.position() - (queryLength - 1);
                        count = BookCanvas.book.readBytes( chunk, 0, pageBufferSize );
                        text = text.substring( text.length() - (queryLength - 1), text.length() ) + MIDlet1.charTables.decode( 1, false, style.codePage, chunk, 0, count, false );
                    }
                    int index = text.indexOf( searchText );
                    if( index >= 0 )
                    {
                        found = true;
                        // The character index is added to chunkStart as a byte offset, one
                        // character per byte read.
                        searchPosition = chunkStart + index;
                        break;
                    }
                    if( BookCanvas.book.length > 0 )
                    {
                        // Search reports 0 to 70; halfway through a 10000-byte book gives 35.
                        progress = (70 * BookCanvas.book.position()) / BookCanvas.book.length;
                    } else
                    {
                        progress = 0;
                    }
                }

                if( !found )
                {
                    searchPosition = -1;
                }
                searchText = null;
                break;

            case OP_FLUSH:
                break;

            default:
                continue;
            }
            // Reached by search, flush, and a search with no text.
            BookCanvas.book.flush();
            setOp( OP_IDLE );
            } catch( Exception e ) { setOp( OP_IDLE ); }
        } while( true );
    }

    /**
     * Waits for the worker to go idle, sets stopped and signals, so run wakes, sees the flag and
     * returns; it then joins the worker. An exception during the join ends the call early.
     */
    public final void shutdown()
    {
        pause();
        stopped = true;
        try
        {
            signal.signal();
            worker.join();
        }
        catch( Exception exception )
        {
            return;
        }
    }

    /**
     * Matches a slot whose start equals start, or whose end equals end while its start and end
     * differ, because && binds tighter than ||. The first match becomes currentSlot. Callers pass
     * -2 for the side they do not want, since no slot holds -2.
     */
    private boolean findSlot( int start, int end )
    {
        for( byte slot = 0; slot < slotCount; slot++ )
        {
            if( slotStart[slot] == start || slotEnd[slot] == end && slotStart[slot] != slotEnd[slot] )
            {
                currentSlot = slot;
                return true;
            }
        }

        return false;
    }

    /**
     * Empties and returns the slot just before the one findSlot picks for a page starting at
     * position, or just before the current slot if none matches; it wraps from 0 to 3.
     */
    public final int reserveSlot( int position )
    {
        pause();
        findSlot( position, -2 );
        if( --currentSlot < 0 )
        {
            currentSlot = slotCount - 1;
        }
        slotStart[currentSlot] = -1;
        slotEnd[currentSlot] = -1;
        return currentSlot;
    }

    public final boolean isIdle()
    {
        return op == OP_IDLE;
    }

}
