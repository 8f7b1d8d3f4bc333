/*
 * Random-access reading over a byte source of known length through one cached window of the data.
 * Subclasses implement refill to load the window around position. The read methods check that
 * position lies within windowStart to windowStart + windowLength and call refill when it does not.
 */
package unnamed;

public abstract class WindowBuffer extends ByteSource {
  protected int windowStart;

  protected final void clearWindow() {
    windowLength = 0;
  }

  protected int windowLength;
  protected byte[] window;
  protected int position;

  protected WindowBuffer(String name, boolean hasBuffer) {
    super(name);
    if (hasBuffer) {
      Resources.collectGarbageIfLow();
      // 4096 bytes when the runtime reports more than 300000 bytes of memory, else 1024.
      window = new byte[Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 1024];
    }
    clearWindow();
    position = 0;
  }

  public final int position() {
    return position;
  }

  public final void seek(int newpos) {
    // Clamps to the range 0 to length.
    if (newpos > length)
      newpos = length;
    if (newpos < 0)
      position = 0;
    else
      position = newpos;
  }

  protected abstract boolean refill();

  public final int readBytes(byte[] buf, int offset, int amount) {
    int bytesRemaining = amount;
    // Shortens the request to the bytes left, so a read at the end returns 0.
    if (position + bytesRemaining > length)
      bytesRemaining = length - position;
    if (bytesRemaining == 0)
      return 0;
    if (position < windowStart || position >= windowStart + windowLength) {
      refill();
      return readBytes(buf, offset, bytesRemaining);
    }
    int windowRemaining = windowStart + windowLength - position;
    if (windowRemaining >= bytesRemaining) {
      System.arraycopy(window, position - windowStart, buf, offset, bytesRemaining);
      position += bytesRemaining;
      return bytesRemaining;
    }
    System.arraycopy(window, position - windowStart, buf, offset, windowRemaining);
    position += windowRemaining;
    refill();
    // Copies what the window holds, refills and reads the rest recursively; the count returned is
    // the total copied.
    return windowRemaining + readBytes(buf, offset + windowRemaining, amount - windowRemaining);
  }

  /**
   * Reads one byte at position into buf[offset]. Returns false at end of data or when a reload
   * fails, but still stores and advances after a failed reload.
   */
  public final boolean readByteInto(byte[] buf, int offset) {
    if (position >= length)
      return false;
    boolean result = true;
    if (position < windowStart || position >= windowStart + windowLength) {
      result = refill();
    }
    buf[offset] = window[position - windowStart];
    position++;
    return result;
  }

  public final boolean readPrevious(byte[] buf, int offset) {
    if (position == 0)
      return false;
    position--;
    boolean result = true;
    if (position < windowStart || position >= windowStart + windowLength) {
      result = refill();
    }
    // Unlike readByteInto, position stays on the byte just read, so repeated calls walk backwards.
    buf[offset] = window[position - windowStart];
    return result;
  }

  public final byte readByte() {
    // Returns 0 at end of data, the same value as a stored zero byte.
    if (position >= length)
      return (byte) 0;
    if (position < windowStart || position >= windowStart + windowLength)
      refill();
    byte value = window[position - windowStart];
    position++;
    return value;
  }
}
