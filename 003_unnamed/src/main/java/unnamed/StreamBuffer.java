package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives buffered random access over a forward-only InputStream. streamPosition counts bytes
 * already consumed from the current stream. Going back reopens the stream.
 */
public class StreamBuffer extends BufferedSource {
    private StreamOpener opener;
    private InputStream stream;
    private int streamPosition;
    private int progress;
    private boolean cancelled;
    private boolean reportProgress;

    public StreamBuffer(String name, StreamOpener opener, boolean showProgress) {
        super(name, true);
        progress = -1;
        try {
            this.opener = opener;
            reportProgress = showProgress;
            AppUi.collectGarbageIfLow();

            try {
                stream = opener.openStream();
            } catch (Exception e) {
                opener.release();
                throw new Exception("");
            }
            streamPosition = 0;
            // When fewer than 2 bytes are reported, the whole stream is read once to count its
            // length. Counting stops at the end of the stream, where read gives -1, counted as 0.
            length = stream.available();

            if (length < 2) {
                try {
                    length = 0;
                    int r;
                    do {
                        r = stream.read(buffer, 0, buffer.length);
                        if (r == -1)
                            r = 0;
                        length += r;
                    } while (r > 0);
                    // The stream is now used up, so streamPosition equals length.
                    streamPosition = length;
                    return;
                } catch (Exception e) {
                    opener.closeStream(stream);
                    opener.release();
                    throw new Exception("");
                }
            }
        } catch (Throwable t) {
            // Passes the original exception on unchanged.
            throw StreamBuffer.<RuntimeException>rethrow(t);
        }
    }

    // Passes checked exceptions on from the constructor without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final void close() {
        opener.closeStream(stream);
        opener.release();
        buffer = null;
    }

    public final int getProgress() {
        return progress;
    }

    public final void cancel() {
        cancelled = true;
    }

    /**
     * Moves the stream so exactly target bytes are consumed. If it is already past that point, it
     * reopens and skips from 0. Cancel is honoured only when progress is reported. Progress is
     * streamPosition*70/target, so 350 of 1000 gives 24; it returns to -1 when done.
     */
    private final boolean fillTo(int target) throws IOException {
        cancelled = false;
        if (streamPosition > target) {
            opener.closeStream(stream);
            stream = opener.openStream();
            streamPosition = 0;
        }
        while (streamPosition < target) {
            if (reportProgress && cancelled) {
                cancelled = false;
                progress = -1;
                return false;
            }
            if (reportProgress)
                progress = streamPosition * AppUi.PROGRESS_STEPS / target;
            int tryRead = target - streamPosition;
            // Skipped bytes are read into buffer as scratch and discarded. A stream that ends
            // before target fails the refill.
            int r = stream.read(buffer, 0, tryRead < buffer.length ? tryRead : buffer.length);
            if (r < 0)
                throw new IOException();
            streamPosition += r;
        }
        cancelled = false;
        progress = -1;
        return true;
    }

    protected final boolean fillBuffer() {
        // Centres the window on the position: with a 4096-byte buffer and position 10000, it
        // starts at 7952.
        int desiredStart = position - buffer.length / 2;
        if (desiredStart < 0)
            desiredStart = 0;

        int need = length - desiredStart;
        if (need > buffer.length)
            need = buffer.length;
        int dest = 0;
        int fetch = need;
        // Moving forward with overlap keeps the old tail. Old start 0 with 4096 bytes and new
        // start 2048 reuses 2048 bytes and fetches 2048.
        if (desiredStart >= bufferStart) {
            int copyFrom = desiredStart - bufferStart;
            int reuse = bufferLength - copyFrom;
            if (reuse > 0) {
                System.arraycopy(buffer, copyFrom, buffer, 0, reuse);
                dest = reuse;
                fetch -= reuse;
            }
        }
        bufferLength = need;
        bufferStart = desiredStart;

        if (fetch > 0) {
            try {
                // The stream must stand at bufferStart+dest before reading. A cancel or a read
                // error empties the window.
                if (!fillTo(bufferStart + dest)) {
                    resetBuffer();
                    return false;
                }
                while (fetch > 0) {
                    int r = stream.read(buffer, dest, fetch);
                    if (r < 0)
                        throw new IOException();
                    streamPosition += r;
                    dest += r;
                    fetch -= r;
                }
            } catch (Exception e) {
                resetBuffer();
                return false;
            }
        }
        return true;
    }
}
