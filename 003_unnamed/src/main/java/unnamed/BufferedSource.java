/*
 * Keeps a window of a longer byte source in memory for reads by a cursor. bufferStart is the
 * source offset of buffer[0], bufferLength is the number of valid bytes, and position is the next
 * byte to read, kept between 0 and length. Whenever position falls outside the window, the read
 * methods call the subclass's fillBuffer, which must load a window that contains position.
 */
package unnamed;

public abstract class BufferedSource extends ByteSource {
    protected int bufferStart;
    protected int bufferLength;
    protected byte[] buffer;
    protected int position;

    /**
     * A zero-length window puts every position outside it, so the next read forces a refill.
     */
    protected final void resetBuffer() {
        bufferLength = 0;
    }

    protected BufferedSource(String name, boolean createBuffer) {
        super(name);
        if (createBuffer) {
            AppUi.collectGarbageIfLow();
            // The window is 4096 bytes when the runtime reports more than 300000 bytes total
            // memory, otherwise 1024.
            buffer = new byte[java.lang.Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 1024];
        }
        resetBuffer();
        position = 0;
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Clamps the cursor to 0..length.
     */
    public final void seek(int p) {
        if (p > length) {
            p = length;
        }
        if (p < 0)
            position = 0;
        else
            position = p;
    }

    protected abstract boolean fillBuffer();

    /**
     * Clipped to the bytes left, and returns the count copied. A read outside the window refills
     * and retries. Reads larger than the window are served piece by piece through recursion. A
     * failed refill ends the read with the bytes copied so far.
     */
    public final int readBytes(byte[] data, int offset, int len) {
        if (position + len > length)
            len = length - position;
        if (len == 0)
            return 0;
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            if (!fillBuffer())
                return 0;
            return readBytes(data, offset, len);
        }
        int avail = bufferStart + bufferLength - position;
        if (avail >= len) {
            System.arraycopy(buffer, position - bufferStart, data, offset, len);
            position += len;
            return len;
        }
        System.arraycopy(buffer, position - bufferStart, data, offset, avail);
        position += avail;
        if (!fillBuffer())
            return avail;
        // Example: window 1000..2023, position 2000, len 100. This copies 24 bytes, refills, then
        // recurses for the other 76.
        return readBytes(data, offset + avail, len - avail) + avail;
    }

    /**
     * Returns false at the end of data, or when a needed refill reports failure.
     */
    public final boolean readByteInto(byte[] out, int offset) {
        if (position >= length)
            return false;
        boolean ok = true;
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            ok = fillBuffer();
        }
        out[offset] = buffer[position - bufferStart];
        position++;
        return ok;
    }

    /**
     * Steps the cursor back one byte and reads the byte there; at position 0 it returns false and
     * nothing moves.
     */
    public final boolean readPrevious(byte[] out, int offset) {
        if (position == 0)
            return false;
        position--;
        boolean ok = true;
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            ok = fillBuffer();
        }
        out[offset] = buffer[position - bufferStart];
        return ok;
    }

    /**
     * Returns 0 at the end of data, so there a zero byte and the end look the same.
     */
    public final byte readByte() {
        if (position >= length)
            return 0;
        if (position < bufferStart || position >= bufferStart + bufferLength)
            fillBuffer();
        byte ret = buffer[position - bufferStart];
        position++;
        return ret;
    }
}
