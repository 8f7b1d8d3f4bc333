/*
 * Gives random access to a forward-only stream from a StreamHandler. available counts the bytes
 * already consumed from the stream. refill keeps any overlap from the old window and reads the
 * rest, while fillTo skips ahead to the needed offset or reopens the stream when it must go back.
 * When the stream does not report its size, the constructor reads it through once to count its
 * length.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamBuffer extends WindowBuffer {
  private StreamHandler handler;
  private int available;
  private InputStream input;
  private int progress = -1;
  private boolean cancelled;
  private boolean showProgress;

  public StreamBuffer(String name, StreamHandler source, boolean flag) {
    super(name, true);
    try {
      handler = source;
      showProgress = flag;
      Resources.collectGarbageIfLow();
      try {
        input = source.open();
      } catch (Exception e) {
        source.reset();
        throw e;
      }
      available = 0;
      length = input.available();
      // An available() below 2 is treated as unknown size, so the stream is read to its end and
      // available ends equal to length.
      if (length < 2) {
        try {
          length = 0;
          int i;
          do {
            i = input.read(window, 0, window.length);
            if (i == -1)
              i = 0;
            length += i;
          } while (i > 0);
          available = length;
        } catch (Exception e) {
          source.close(input);
          source.reset();
          throw e;
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public final void close() {
    handler.close(input);
    handler.reset();
    window = null;
  }

  public final int getProgress() {
    return progress;
  }

  public final void cancel() {
    cancelled = true;
  }

  private final boolean fillTo(int targetPosition) throws IOException {
    cancelled = false;
    // Streams cannot rewind, so going back means reopening and reading from the start.
    if (available > targetPosition) {
      handler.close(input);
      input = handler.open();
      available = 0;
    }
    for (int i; available < targetPosition; available += i) {
      if (showProgress && cancelled) {
        cancelled = false;
        progress = -1;
        return false;
      } else {
        if (showProgress)
          progress = (available * 70) / targetPosition;
      }
      i = input.read(window, 0,
          targetPosition - available < window.length ? targetPosition - available : window.length);
      // A stream that ends before the target fails the refill.
      if (i < 0)
        throw new EOFException();
    }
    cancelled = false;
    progress = -1;
    return true;
  }

  protected final boolean refill() {
    int i = position - (window.length / 2);
    if (i < 0)
      i = 0;
    int j = length - i;
    if (j > window.length)
      j = window.length;
    int k = 0;
    int l = j;
    if (i >= windowStart) {
      int i1 = i - windowStart;
      int j1 = windowLength - i1;
      if (j1 > 0) {
        // With a 4096-byte window at 0 and position 4000, the new start is 1952, so bytes 1952 to
        // 4095 move to the front and only 1952 more are read.
        System.arraycopy(window, i1, window, 0, j1);
        k = j1;
        l = j - j1;
      }
    }
    windowLength = j;
    windowStart = i;
    if (l > 0) {
      try {
        // Positions the stream at the first byte not already in the window.
        if (!fillTo(windowStart + k)) {
          clearWindow();
          return false;
        }
        for (; l > 0; l -= i) {
          int k1 = this.input.read(window, k, l);
          if (k1 < 0) {
            // The stream ends before the length it gave: the data ends here.
            windowLength = k;
            length = windowStart + k;
            break;
          }
          i = k1;
          k += k1;
          available += k1;
        }
      } catch (Exception e) {
        clearWindow();
        return false;
      }
    }
    return true;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
