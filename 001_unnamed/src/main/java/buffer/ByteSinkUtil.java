/*
 * Static helpers that route every copy through a ByteSink's own methods: store-to-store copies go
 * through the source's copyTo, and array copies go through copyIn or copyOut.
 */
package buffer;

public
class ByteSinkUtil {

    public static final void
    copy(ByteSink src, int srcIndex, ByteSink dst, int dstIndex, int length) {
        // A zero length returns here, so copyTo is never called for an empty range from this path.
        if (length == 0) {
            return;
        }
        src.copyTo(srcIndex, dst, dstIndex, length);
    }

    public static final void
    copyToArray(ByteSink src, int srcIndex, byte[] dstArray, int dstIndex, int length) {
        src.copyOut(srcIndex, dstArray, dstIndex, length);
    }

    public static final void
    copyFromArray(byte[] srcArray, int srcIndex, ByteSink dst, int dstIndex, int length) {
        dst.copyIn(srcArray, srcIndex, dstIndex, length);
    }
}
