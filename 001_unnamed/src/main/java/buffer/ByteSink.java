/*
 * Defines a byte store that copies ranges in from arrays, out to arrays and across to other
 * stores, and zeroes ranges.
 */
package buffer;

public
interface ByteSink {
    void copyIn(byte[] src, int srcIndex, int sinkIndex, int length);

    void copyOut(int srcIndex, byte[] sink, int sinkIndex, int length);

    void copyTo(int srcIndex, ByteSink dstSink, int sinkIndex, int length);

    void clearRange(int offset, int length);
}
