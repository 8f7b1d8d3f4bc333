/*
 * Int counterpart of the paged byte store. It holds a fixed-length int range in lazily allocated
 * blocks, where an unallocated block reads as zero, and it cuts copies into segments that never
 * cross a block boundary. It has no copy-out to arrays; copyTo hands block arrays or clear
 * requests to any IntSink.
 */
package buffer;

import java.util.Vector;

public final
class PagedIntSink
    extends IntSinkUtil
    implements IntSink {
    private static final boolean ENABLED = true;
    private static final int LEVEL = 1;


    private int blockSize = 500;
    private int length;
    /**
     * One slot per block, null until a nonzero int is written there.
     */
    private final int[][] blocks;
    private final int blockCount;
    /**
     * Remainder of length over blockSize; zero means every block is full size.
     */
    private final int lastBlockSize;
    private int allocatedInts;

    private String label;

    public
    PagedIntSink(int length, int blockSize) {
        this(length, blockSize, null);
    }

    public
    PagedIntSink(int length, int blockSize, String label) {
        this.blockSize = blockSize;
        this.length = length;
        this.label = label;

        if (this.blockSize <= 0) {
            this.blockSize = 100;
        }

        // A block size of zero or less becomes 100, then is capped at the length, but not below 1.
        this.blockSize = Math.max(1, Math.min(this.blockSize, length));

        if (length >= 0) {
            // Example: length 100 with block size 3 gives 33 full blocks and a remainder of 1, so
            // 34 blocks.
            int blockCt = this.length/this.blockSize;
            this.lastBlockSize = this.length - blockCt*this.blockSize;
            if (this.lastBlockSize > 0) {
                blockCt += 1;
            }
            this.blockCount = blockCt;

            this.blocks = new int[this.blockCount][];
        }
        else {
            this.blocks = null;
            this.blockCount = 0;
            this.lastBlockSize = 0;
        }
    }

    public final int
    getLength() {
        return this.length;
    }

    public final void
    putInt(int arrayIndex, int newValue) {
        int blockIndex = arrayIndex/this.blockSize;
        // A zero write to an unallocated block is dropped since the block already reads as zero;
        // the last block is sized lastBlockSize when that is nonzero.
        if ((this.blocks[blockIndex] == null) && (newValue != 0)) {
            int blockOffset = arrayIndex%this.blockSize;
            int newLength;
            if (blockIndex == (this.blocks.length-1) &&
                (this.lastBlockSize > 0)) {
                newLength = this.lastBlockSize;
            }
            else {
                newLength = this.blockSize;
            }
            this.blocks[blockIndex] = new int[newLength];
            this.allocatedInts += newLength;
        }

        if (this.blocks[blockIndex] != null) {
            int blockOffset = arrayIndex%this.blockSize;
            this.blocks[blockIndex][blockOffset] = newValue;
        }
    }

    public final int
    get(int arrayIndex) {
        int blockIndex = arrayIndex/this.blockSize;
        int blockOffset = arrayIndex%this.blockSize;

        if (this.blocks[blockIndex] == null) {
            return 0;
        }
        else {
            return this.blocks[blockIndex][blockOffset];
        }
    }

    public final void
    copyIn(int[] srcArray, int srcPosition, int dstPosition, int length) {
        // create vector with break points.

        Vector breaks = new Vector();

        int offset = dstPosition-srcPosition;
        int last = srcPosition+length;

        // Start of the next destination block, expressed as a source index. Example: block size 4,
        // src 0, dst 3, length 3 gives offset 3 and next 1, so the breaks are 0, 1 and 3: one int
        // goes to block 0 at offset 3, and two go to block 1 at offset 0.
        int next = ((dstPosition/blockSize)*blockSize) - offset + blockSize;

        // add first break.
        breaks.addElement(new Integer(srcPosition));

        while (next < last) {
            if (valueAt(breaks.size()-1, breaks) < next) {
                breaks.addElement(new Integer(next));
            }

            next += blockSize;
        }

        // add final break.
        breaks.addElement(new Integer(last));

        for (int i = 0; i < (breaks.size()-1); i += 1) {
            int startIndex = ((Integer) breaks.elementAt(i)).intValue();
            int endIndex = ((Integer) breaks.elementAt(i+1)).intValue() - 1;
            int copySize = (endIndex-startIndex)+1;

            int arrayIndex = startIndex+offset;

            int blockIndex = arrayIndex/this.blockSize;
            int blockOffset = arrayIndex%this.blockSize;

            // -1 serves only as a nonzero value to force allocation; the arraycopy then writes the
            // segment's first int at that spot.
            if (this.blocks[blockIndex] == null) {
                this.putInt(arrayIndex, -1);
            }

            System.arraycopy(srcArray, startIndex, this.blocks[blockIndex], blockOffset, copySize);
        }

        return;
    }

    public final void
    copyTo(int srcIndex, IntSink dstSink, int dstPosition, int length) {
        // create vector with break points.

        Vector breaks = new Vector();

        int offset = dstPosition-srcIndex;
        int last = srcIndex+length;

        // Segments follow this sink's block boundaries; the destination then handles its own
        // layout.
        int next = ((srcIndex/blockSize)*blockSize) + blockSize;

        // add first break.
        breaks.addElement(new Integer(srcIndex));

        while (next < last) {
            if (valueAt(breaks.size()-1, breaks) < next) {
                breaks.addElement(new Integer(next));
            }

            next += blockSize;
        }

        // add final break.
        breaks.addElement(new Integer(last));

        for (int i = 0; i < (breaks.size()-1); i += 1) {
            int startIndex = ((Integer) breaks.elementAt(i)).intValue();
            int endIndex = ((Integer) breaks.elementAt(i+1)).intValue() - 1;
            int copySize = (endIndex-startIndex)+1;

            int blockIndex = startIndex/this.blockSize;
            int blockOffset = startIndex%this.blockSize;

            int arrayIndex = startIndex+offset;

            // Shares the block array with the destination's copyIn, or asks it to clear the range
            // when the block is unallocated.
            if (this.blocks[blockIndex] != null) {
                dstSink.copyIn(this.blocks[blockIndex], blockOffset, arrayIndex, copySize);
            }
            else {
                dstSink.clearRange(arrayIndex, copySize);
            }
        }

        return;
    }

    public final void
    clearRange(int arrayIndex, int length) {
        // Zeroes in chunks of at most 50 through copyIn, which allocates every block it touches.
        int[] source = new int[java.lang.Math.max(1, java.lang.Math.min(50, this.getLength()))];
        int blockCount = this.getLength() / source.length;
        int end = java.lang.Math.min(arrayIndex + length, this.getLength());

        for (int i = 0; i <= blockCount; i += 1) {
            int sinkIndex = arrayIndex + (i*source.length);
            if (sinkIndex < end) {
                this.copyIn(source, 0, sinkIndex, java.lang.Math.min(source.length, end-sinkIndex));
            }
        }
    }

    private static final int valueAt(int i, Vector vector) {
        return ((Integer) vector.elementAt(i)).intValue();
    }

    public static final
    void main(String[] ignored) {
        PagedIntSink src;
        PagedIntSink dst;

        // Source blocks of 3 and destination blocks of 4: copying 9 ints from 3 to 3 splits at
        // source indices 6, 9 and 12, and every source block is unallocated, so the destination
        // gets clearRange(3,3), (6,3) and (9,3).
        src = new PagedIntSink(100, 3);
        dst = new PagedIntSink(100, 4);
        IntSinkUtil.copy(src, 3, dst, 3, 9);
    }

}
