/*
 * Wraps a JZlib Inflater: callers feed compressed bytes with setInput, pull decompressed bytes
 * with inflate, and check finished for the end of the stream. The input array is referenced, not
 * copied, so it has to stay unchanged while needsInput is false. reset builds a fresh inflater in
 * the same nowrap mode. After end releases it, reset and getTotalOut throw NullPointerException.
 * Every public method synchronizes on the instance.
 */
package zip;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

import java.io.IOException;

public
class ZipInflater {

    private Inflater inflater;

    /**
     * Set when inflate returns Z_STREAM_END; cleared only by reset.
     */
    private boolean finished;

    private boolean needsDictionary;

    /**
     * Kept so reset can rebuild the inflater in the same mode.
     */
    private boolean nowrap;

    public
    ZipInflater(boolean nowrap) throws IOException {
        init(nowrap);
    }

    public
    ZipInflater() throws IOException {
        this(false);
    }

    public final synchronized
    void setInput(byte[] b, int off, int len) {
        if (b == null)
            throw new NullPointerException();

        if (off < 0 || len < 0 || off + len > b.length)
            throw new ArrayIndexOutOfBoundsException();

        inflater.next_in = b;
        inflater.next_in_index = off;
        inflater.avail_in = len;
    }

    /**
     * True once all bytes given to setInput have been consumed.
     */
    public final synchronized
    boolean needsInput() {
        return (inflater.avail_in <= 0);
    }

    public final synchronized
    boolean needsDictionary() {
        return (needsDictionary);
    }

    public final synchronized
    boolean finished() {
        return (finished);
    }

    public final synchronized
    int inflate(byte[] b, int off, int len) throws IOException {
        if (b == null)
            throw new NullPointerException();

        if (off < 0 || len < 0 || off + len > b.length)
            throw new ArrayIndexOutOfBoundsException();

        return inflateBytes(b, off, len);
    }

    public final synchronized
    int getTotalOut() {
        if (inflater == null)
            throw new NullPointerException();

        return (int) inflater.total_out;
    }

    public final synchronized
    void reset() throws IOException {
        if (inflater == null)
            throw new NullPointerException();

        // The old inflater is dropped without calling end, and init builds a new one with the
        // stored nowrap.
        inflater = null;

        init(nowrap);

        finished = false;

        needsDictionary = false;

        // Leaves no pending input, so needsInput reports true until setInput is called again.
        inflater.avail_in = 0;
        inflater.next_in_index = 0;
    }

    public final synchronized
    void end() {
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }
    }

    private final
    void init(boolean nowrap) throws IOException {
        int ret;

        this.nowrap = nowrap;

        inflater = new Inflater();

        if (nowrap) {
            // A window size of -15 selects raw deflate data with no zlib header or checksum and a
            // 32 KB window.
            ret = inflater.init(-15);
        } else {
            ret = inflater.init();
        }

        if (ret == JZlib.Z_STREAM_END)
            finished = true;

        if (ret != JZlib.Z_OK) {
            System.out.println(errorMessage(inflater, ret));
            throw new IOException(errorMessage(inflater, ret));
        }
    }

    private
    int inflateBytes(byte[] b, int off, int len) throws IOException {
        int ret;

        // The count returned is how much total_out grew during this call.
        long n = inflater.total_out;

        inflater.next_out = b;
        inflater.next_out_index = off;
        inflater.avail_out = len;

        // With Z_NO_FLUSH the inflater stops when its input runs out or the output window fills;
        // any return other than Z_OK or Z_STREAM_END throws.
        ret = inflater.inflate(JZlib.Z_NO_FLUSH);

        if (ret == JZlib.Z_STREAM_END) {
            finished = true;
        }

        if (ret != JZlib.Z_OK && ret != JZlib.Z_STREAM_END) {
            System.out.println(errorMessage(inflater, ret));
            throw new IOException(errorMessage(inflater, ret));
        }

        return (int) (inflater.total_out - n);
    }

    /**
     * Returns null for Z_OK, otherwise the code plus the stream's own message when it has
     * one.
     */
    private static final
    String errorMessage(Inflater stream, int errno) {
        String s = null;

        if (errno == JZlib.Z_OK) {
            s = null;
        } else {
            s = "zip error: "+errno;
            if (stream.msg != null) s += " ("+stream.msg+")";
        }

        return s;
    }

}
