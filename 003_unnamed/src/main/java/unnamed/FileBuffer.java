package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;

/**
 * Windowed random-access file on the phone's file system, with writes; every write empties the
 * window so later reads see the new bytes. The statics are the file helpers of the reader.
 */
public class FileBuffer extends BufferedSource {
    /**
     * A single File object serves every instance and the static helpers.
     */
    private static File file = new File();
    private int handle;

    private FileBuffer(String path) {
        super(path, true);
        try {
            handle = file.open(path);
            // A negative handle means the open failed.
            if (handle < 0)
                throw new IOException();
            length = file.length(handle);
            // The handle is closed before throwing, so a bad length does not leave it open.
            if (length < 0) {
                file.close(handle);
                throw new IOException();
            }
        } catch (Throwable t) {
            // Passes the IOException on unchecked, so openFile needs no throws clause.
            throw FileBuffer.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Opens the file, creating it when missing.
     */
    public static final ByteSource openFile(String path) {
        return new FileBuffer(path);
    }

    public final void close() {
        try {
            file.close(handle);
        } catch (Exception e) {
        }
    }

    /**
     * Loads a window centred on the position, clamped to the file start and end.
     */
    protected final boolean fillBuffer() {
        // With a 1024-byte buffer, position 100 gives a window from 0, and position 5000 in a
        // 5200-byte file gives 4488 with length 712.
        bufferStart = position - buffer.length / 2;
        if (bufferStart < 0)
            bufferStart = 0;
        bufferLength = length - bufferStart;
        if (bufferLength > buffer.length)
            bufferLength = buffer.length;
        // At or past the end the window stays empty and the call still reports success.
        if (bufferLength > 0) {
            try {
                file.seek(handle, bufferStart);
                file.read(handle, buffer, 0, bufferLength);
            } catch (Exception e) {
                // A failed read empties the window and returns false.
                resetBuffer();
                return false;
            }
        }
        return true;
    }

    /**
     * Writes at the position; the length grows only when writing at the end.
     */
    public final void writeBytes(byte[] data, int offset, int len) {
        try {
            if (file.seek(handle, position) < 0)
                throw new IOException();
            if (file.write(handle, data, offset, len) < 0)
                throw new IOException();
            // Writing inside the file overwrites bytes; only a write starting exactly at the end
            // grows length.
            if (position == length)
                length += len;
            position += len;
            // Drops the window so the next read reloads the bytes just written.
            resetBuffer();
        } catch (Throwable t) {
            throw FileBuffer.<RuntimeException>rethrow(t);
        }
    }

    public final void writeInt(int value) {
        // Stored little-endian.
        scratch[0] = (byte) (value & 0xff);
        scratch[1] = (byte) ((value >> 8) & 0xff);
        scratch[2] = (byte) ((value >> 16) & 0xff);
        scratch[3] = (byte) ((value >> 24) & 0xff);
        writeBytes(scratch, 0, 4);
    }

    public final void writeBoolean(boolean value) {
        scratch[0] = (byte) (value ? 1 : 0);
        writeBytes(scratch, 0, 1);
    }

    public final void writeByte(byte value) {
        scratch[0] = value;
        writeBytes(scratch, 0, 1);
    }

    /**
     * Writes the string's bytes followed by CR LF.
     */
    public final void writeLine(String s) {
        byte[] bytes = s.getBytes();
        writeBytes(bytes, 0, bytes.length);
        scratch[0] = 13;
        scratch[1] = 10;
        writeBytes(scratch, 0, 2);
    }

    public static final boolean exists(String path) {
        try {
            // A non-negative result means the file is there; errors count as missing.
            return File.exists(path) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static final int freeSpace() {
        try {
            // Errors report 0, which download checks treat as no room.
            return File.spaceAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * With companions set, the document's state file and TCR index go as well.
     */
    public static final void deleteFile(String path, boolean companions) {
        delete(path);
        if (companions) {
            delete(ByteSource.statePath(path));
            if (CompressedSource.isTcrName(path))
                delete(CompressedSource.getIndexPath(path));
        }
    }

    private static void delete(String path) {
        try {
            // Missing files are skipped and delete errors ignored, so companions that were never
            // made cause no failure.
            if (File.exists(path) >= 0)
                File.delete(path);
        } catch (Exception e) {
        }
    }

    public static final boolean isAbsolutePath(String s) {
        // Accepts only these three drive prefixes, with upper- or lower-case "a".
        return s.startsWith("a:\\") || s.startsWith("A:\\") || s.startsWith("4:\\");
    }

    /**
     * The folder part including its backslash, e.g. "a:\\b\\c.txt" gives "a:\\b\\"; a bare name
     * gives ".".
     */
    public static final String parentDirectory(String s) {
        int i = s.lastIndexOf('\\');
        if (i >= 0)
            return s.substring(0, i + 1);
        return ".";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
