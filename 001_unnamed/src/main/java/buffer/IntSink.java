/*
 * Defines an int store that reads single values, takes in array ranges, copies ranges to another
 * store and zeroes ranges.
 */
package buffer;

public
interface IntSink {
    public
    int get(int index);

    public
    void copyIn(int[] src, int srcPosition, int dstPosition, int length);

    public
    void copyTo(int srcIndex, IntSink dst, int dstPos, int length);

    public
    void clearRange(int offset, int length);
}
