/*
 * Opens a SourceInputStream over a ByteSource starting at a fixed offset. Each openStream call
 * makes a new stream from that offset, closeStream ignores close errors, and release closes the
 * source itself.
 */
package unnamed;

import java.io.InputStream;

class SourceStreamOpener implements StreamOpener {
    ByteSource source;
    private int offset;

    SourceStreamOpener(ByteSource source, int offset) {
        this.source = source;
        this.offset = offset;
    }

    public final InputStream openStream() {
        return new SourceInputStream(source, offset);
    }

    public final void closeStream(InputStream s) {
        try {
            s.close();
        } catch (Exception e) {
        }
    }

    public final void release() {
        source.close();
    }
}
