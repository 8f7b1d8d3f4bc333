/*
 * Presents a window of an int array as an IntSink by shifting every index by the window's start
 * before it reaches the backing array. The array reference is kept, so writes through the slice
 * show up in the caller's array. The static copy helpers come from IntSinkUtil.
 */
package buffer;

public final
class IntArraySlice
    extends IntSinkUtil
    implements IntSink {
    private static final boolean ENABLED = true;

    private final int[] data;
    private final int offset;
    private final int length;

    public
    IntArraySlice(int[] data) {
        this(data, 0, data.length);
    }

    public
    IntArraySlice(int[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public final int
    getLength() {
        return this.length;
    }

    public final int
    get(int index) {
        return this.data[offset + index];
    }

    public final void
    copyIn(int[] source, int srcIndex, int dstIndex, int length) {
        System.arraycopy(source, srcIndex, data, offset+dstIndex, length);
    }

    public final void
    copyTo(int srcIndex, IntSink dstSink, int dstIndex, int length) {
        // Passes the backing array, already shifted, straight to the destination, so the
        // destination's copyIn does the actual copying.
        dstSink.copyIn(data, offset+srcIndex, dstIndex, length);
    }

    /**
     * Zeros are written from a scratch array of at most 50 ints, one chunk per pass, and end is
     * capped at the slice length; for a slice of 120 cleared from 0, the passes write 50, 50 and
     * 20.
     */
    public final void
    clearRange(int arrayIndex, int length) {
        int[] source = new int[java.lang.Math.max(1, java.lang.Math.min(50, this.getLength()))];
        int blockCount = this.getLength() / source.length;
        int end = java.lang.Math.min(arrayIndex + length, this.getLength());

        for (int i = 0; i <= blockCount; i += 1) {
            int sinkIndex = arrayIndex + (i*source.length);
            if (sinkIndex < end) {
                System.arraycopy(source, 0, this.data, this.offset+sinkIndex,
                        java.lang.Math.min(source.length, end-sinkIndex));
            }
        }
    }
}
