package unnamed;

import java.io.InputStream;

/**
 * Reads a source from an offset up to its length. available is the number of bytes left.
 */
class SourceInputStream extends InputStream {
    private ByteSource source;
    private int position;

    SourceInputStream(ByteSource source, int offset) {
        this.source = source;
        position = offset;
    }

    public final int read() {
        byte[] one = new byte[1];
        // Masked to 0 to 255, so a 0xFF byte is not taken for end of stream.
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    public final int read(byte[] data, int offset, int len) {
        // Position is kept here and set before each read, so moves of the shared source by other
        // readers do not matter.
        source.seek(position);
        int n = source.readBytes(data, offset, len);
        // A zero-length request returns 0 rather than end of stream.
        if (n <= 0 && len > 0)
            return -1;
        position += n;
        return n;
    }

    public final int available() {
        return source.length - position;
    }
}
