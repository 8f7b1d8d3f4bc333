/*
 * Static helpers that pass int copies on to an IntSink's copyTo or copyIn; a zero-length
 * store-to-store copy returns without calling copyTo.
 */
package buffer;

public
class IntSinkUtil {

    public static final void
    copy(IntSink src, int srcIndex,
         IntSink dst, int dstIndex,
         int length) {
        if (length == 0) {
            return;
        }

        src.copyTo(srcIndex, dst, dstIndex, length);
    }

    public static final void
    copyFromArray(int[] array, int arrayIndex,
                  IntSink dst, int blockIndex,
                  int length) {
        dst.copyIn(array, arrayIndex, blockIndex, length);
    }
}
