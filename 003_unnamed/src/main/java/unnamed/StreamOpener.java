/*
 * Lets StreamBuffer open, reopen and close a stream and release its backing resource.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface StreamOpener {
    public abstract InputStream openStream() throws IOException;

    public abstract void closeStream(InputStream s);

    public abstract void release();
}
