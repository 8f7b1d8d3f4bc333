/*
 * Holds a fixed-length byte range as blocks that are allocated only when a nonzero byte lands in
 * them, and an unallocated block reads as zeros. Each index is split into a block number and an
 * offset by division and remainder. The three copy methods first cut the range into segments that
 * never cross a block boundary, then move each segment with one arraycopy or one call on the other
 * sink. When both sides are paged, copyTo splits on source boundaries, and the destination's
 * copyIn splits again on its own boundaries.
 */
package buffer;

import java.util.Vector;

public final
class PagedByteSink
    extends ByteSinkUtil
    implements ByteSink {
    private static final boolean ENABLED = true;
    private static final int LEVEL = 1;


    /**
     * Entries per block; only the last block may be shorter.
     */
    private int blockSize = 500;
    private int length;
    /**
     * One slot per block, null until the block is allocated; the whole array is null when the
     * length is negative.
     */
    private final byte[][] blocks;
    private final int blockCount;
    /**
     * Remainder of length divided by blockSize; zero means the last block is full size.
     */
    private final int lastBlockSize;
    /**
     * Total bytes in allocated blocks; it grows in putByte and nothing shown lowers it.
     */
    private int allocatedBytes;

    private String label;

    public
    PagedByteSink(int length, String label) {
        this(length, 500, label);
    }

    public
    PagedByteSink(int length, int blockSize, String label) {
        this.blockSize = blockSize;
        this.length = length;
        this.label = label;

        if (this.blockSize <= 0) {
            this.blockSize = 100;
        }

        // For example, length 30 with the default 500 gives one block of 30, and length 0 gives
        // block size 1 and no blocks.
        this.blockSize = Math.max(1, Math.min(this.blockSize, length));

        if (length >= 0) {
            // Example: length 1050 with block size 500 gives 2 full blocks and a remainder of 50,
            // so 3 blocks, the last holding 50.
            int blockCt = this.length/this.blockSize;
            this.lastBlockSize = this.length - blockCt*this.blockSize;
            if (this.lastBlockSize > 0) {
                blockCt += 1;
            }
            this.blockCount = blockCt;

            this.blocks = new byte[this.blockCount][];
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
    putByte(int arrayIndex, byte newValue) {
        int blockIndex = arrayIndex/this.blockSize;
        // Writing zero into an unallocated block is skipped because it already reads as zero; any
        // other value allocates the block, sized lastBlockSize when it is the last block and the
        // length is not a multiple of blockSize.
        if ((this.blocks[blockIndex] == null) && (newValue != (byte) 0)) {
            int blockOffset = arrayIndex%this.blockSize;
            int newLength;
            if (blockIndex == (this.blocks.length-1) &&
                (this.lastBlockSize > 0)) {
                newLength = this.lastBlockSize;
            }
            else {
                newLength = this.blockSize;
            }
            this.blocks[blockIndex] = new byte[newLength];
            this.allocatedBytes += newLength;
        }

        // Still null here only when a zero write was dropped.
        if (this.blocks[blockIndex] != null) {
            int blockOffset = arrayIndex%this.blockSize;
            this.blocks[blockIndex][blockOffset] = newValue;
        }
    }

    public final byte
    getByte(int arrayIndex) {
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
    copyIn(byte[] srcArray, int srcPosition, int dstPosition, int length) {
        // create vector with break points.

        Vector breaks = new Vector();

        // Breaks are source indices where the destination enters a new block; offset turns a
        // source index into its destination index.
        int offset = dstPosition-srcPosition;
        int last = srcPosition+length;

        // Start of the destination block after the one holding dstPosition, expressed as a source
        // index. Example: block size 500, src 10, dst 990, length 600 gives offset 980 and next
        // 20, so the breaks are 10, 20, 520 and 610, and segments of 10, 500 and 90 land at 990,
        // 1000 and 1500.
        int next = ((dstPosition/blockSize)*blockSize) - offset + blockSize;

        // add first break.
        breaks.addElement(new Integer(srcPosition));

        while (next < last) {
            // Keeps the breaks strictly increasing.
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

            // Writing 0xff through putByte forces allocation at the correct block size; that byte
            // is the segment's first, which the arraycopy writes next.
            if (this.blocks[blockIndex] == null) {
                this.putByte(arrayIndex, (byte) 0xff);
            }

            System.arraycopy(srcArray, startIndex, this.blocks[blockIndex], blockOffset, copySize);
        }

        return;
    }

    public final void
    copyOut(int srcPosition, byte[] dstArray, int dstPosition, int length) {
        // create vector with break points.

        Vector breaks = new Vector();

        int offset = dstPosition-srcPosition;
        int last = srcPosition+length;

        // Here this sink is the side split into blocks, so the breaks follow its own boundaries;
        // with block size 500 and srcPosition 990, the first break after 990 is 1000.
        int next = ((srcPosition/blockSize)*blockSize) + blockSize;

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

            int blockIndex = startIndex/this.blockSize;
            int blockOffset = startIndex%this.blockSize;

            int arrayIndex = startIndex+offset;

            // An unallocated block is copied out as zeros.
            if (this.blocks[blockIndex] != null) {
                System.arraycopy(this.blocks[blockIndex], blockOffset, dstArray, arrayIndex, copySize);
            }
            else {
                fill(dstArray, arrayIndex, copySize);
            }
        }

        return;
    }

    public final void
    copyTo(int srcIndex, ByteSink dstSink, int dstPosition, int length) {
        // create vector with break points.

        Vector breaks = new Vector();

        int offset = dstPosition-srcIndex;
        int last = srcIndex+length;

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

            // Hands the block array itself to the destination at blockOffset, so no scratch copy
            // is made; an unallocated block becomes a clearRange on the destination instead.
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
        // Zeros go through copyIn in chunks of at most 50, with end capped at the sink length;
        // because copyIn allocates each block it touches, clearing an unallocated range allocates
        // its blocks.
        byte[] source = new byte[java.lang.Math.max(1, java.lang.Math.min(50, this.getLength()))];
        int blockCount = this.getLength() / source.length;
        int end = java.lang.Math.min(arrayIndex + length, this.getLength());

        for (int i = 0; i <= blockCount; i += 1) {
            int sinkIndex = arrayIndex + (i*source.length);
            if (sinkIndex < end) {
                this.copyIn(source, 0, sinkIndex, java.lang.Math.min(source.length, end-sinkIndex));
            }
        }
    }

    private static final void
    fill(byte[] array, int start, int length) {
        // Uses the same chunked zeroing as clearRange, but on a plain array; blockCount+1 passes
        // span the whole array, so any range inside it is covered.
        byte[] source = new byte[Math.max(1, Math.min(50, array.length))];
        int blockCount = array.length / source.length;
        int end = Math.min(start + length, array.length);

        for (int i = 0; i <= blockCount; i += 1) {
            int arrayIndex = start + (i*source.length);
            if (arrayIndex < end) {
                System.arraycopy(source, 0, array, arrayIndex, Math.min(source.length, end-arrayIndex));
            }
        }
    }

    private static final int valueAt(int i, Vector vector) {
        return ((Integer) vector.elementAt(i)).intValue();
    }
}
