package unnamed;

/**
 * Random-access byte source behind a document, an index or a settings file. Writing is supported
 * only where a subclass overrides the write methods.
 */
public abstract class ByteSource {
    public int length;
    public String name;
    protected byte[] scratch = new byte[4];

    protected ByteSource(String name) {
        this.name = name;
    }

    /**
     * Picks the reader by name: bundled resources, zip members, TCR files, then plain files.
     */
    public static ByteSource open(String name) {
        if (DataSources.isResourcePath(name))
            return DataSources.openUrl(name);
        if (DirectoryLister.isArchivePath(name))
            return DirectoryLister.openMember(name);
        if (CompressedSource.isTcrName(name))
            return CompressedSource.open(name);
        return FileBuffer.openFile(name);
    }

    /**
     * Name of the per-document state file: "a:\\b.txt" gives "a:\\b_txt.idx", a bundled
     * "resource:res/help.txt" gives "help_txt.idx", and "zipfile:a:\\b.zip,c.txt" gives
     * "a:\\b_zip_c_txt.idx".
     */
    public static final String statePath(String path) {
        if (DataSources.isResourcePath(path))
            path = path.substring(13);
        if (DirectoryLister.isArchivePath(path))
            path = path.replace(',', '_').replace('.', '_').replace('/', '_').substring(8);
        int i = path.lastIndexOf('.');
        // Only a dot after the last backslash counts, so "a.b\\c" gives "a.b\\c.idx"; with no dot,
        // -1 is never greater.
        if (i > path.lastIndexOf('\\'))
            path = path.substring(0, i) + "_" + path.substring(i + 1);
        return path + ".idx";
    }

    public abstract void close();

    public abstract int getPosition();

    public abstract void seek(int p);

    public abstract int readBytes(byte[] data, int offset, int len);

    public abstract boolean readByteInto(byte[] out, int offset);

    public abstract boolean readPrevious(byte[] out, int offset);

    public abstract byte readByte();

    /**
     * -1 when no long operation is running, else 0..69.
     */
    public int getProgress() {
        return -1;
    }

    public void cancel() {
    }

    /**
     * True when the source still needs flush to build its index before use.
     */
    public boolean needsIndex() {
        return false;
    }

    public void flush() {
    }

    public final int readInt() {
        scratch[0] = 0;
        scratch[1] = 0;
        scratch[2] = 0;
        scratch[3] = 0;
        readBytes(scratch, 0, 4);
        // Little-endian; bytes left unread stay zero.
        return (scratch[0] & 0xff) + ((scratch[1] & 0xff) << 8) + ((scratch[2] & 0xff) << 16) + ((scratch[3] & 0xff) << 24);
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    /**
     * True once the position has reached length; an empty source is always at its end.
     */
    public final boolean eof() {
        return getPosition() > length - 1;
    }

    /**
     * Reads up to CR or the end, at most 255 bytes; LF bytes are dropped and the CR is not kept.
     */
    public final String readLine() {
        byte[] buf = new byte[255];
        int cnt = 0;
        do {
            readBytes(buf, cnt, 1);
            if (buf[cnt] != '\n')
                cnt++;
        } while (!eof() && cnt != 255 && (cnt == 0 || buf[cnt - 1] != '\r'));
        if (cnt > 0 && buf[cnt - 1] == '\r')
            cnt--;
        return new String(buf, 0, cnt);
    }

    public void writeBytes(byte[] data, int offset, int len) {
        // Default for read-only sources: every write throws a plain Exception, passed through
        // unchecked.
        throw ByteSource.<RuntimeException>rethrow(new Exception());
    }

    public void writeInt(int value) {
        throw ByteSource.<RuntimeException>rethrow(new Exception());
    }

    public void writeBoolean(boolean value) {
        throw ByteSource.<RuntimeException>rethrow(new Exception());
    }

    public void writeByte(byte value) {
        throw ByteSource.<RuntimeException>rethrow(new Exception());
    }

    public void writeLine(String s) {
        throw ByteSource.<RuntimeException>rethrow(new Exception());
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
