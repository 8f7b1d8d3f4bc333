/*
 * Reads zip archives on the phone's storage. Both list and openMember scan back from the end for
 * the end-of-central-directory record and jump to the central directory. They then walk its
 * entries in order, and each readEntry leaves the position on the next entry. openMember reads the
 * matching member's local header to find its data and wraps it in a StreamBuffer, reading stored
 * data in place and deflated data through an inflater. The member's streams share the archive
 * source, which is closed on release or on any failure.
 */
package unnamed;

import com.jcraft.jzlib.InflaterInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Zip archives on the phone's file system, shown as folders. A member is opened by the path
 * "zipfile:<archive>,<member>"; stored members are read in place, deflated ones through an
 * inflater.
 */
public final class DirectoryLister {
    private static final String PREFIX = "zipfile:";

    /**
     * Checks the .zip ending only, ignoring case; the file need not exist.
     */
    public static final boolean isArchive(String path) {
        return path.toUpperCase().endsWith(".ZIP");
    }

    public static final boolean isArchivePath(String path) {
        return path.startsWith(PREFIX);
    }

    /**
     * The archive path lies between the prefix and the last comma: "zipfile:A:\\B.ZIP,c.txt" gives
     * "A:\\B.ZIP".
     */
    public static final String archiveRoot(String path) {
        return path.substring(PREFIX.length(), path.lastIndexOf(','));
    }

    public static final boolean canList(String dir) {
        return isArchive(dir) && FileBuffer.exists(dir);
    }

    /**
     * The member names of the archive's central directory, folders left out; empty when the
     * archive cannot be read.
     */
    public static final String[] list(String dir) {
        // Stays empty unless the whole directory is read; any error is swallowed below.
        String[] names = new String[0];
        ByteSource zip = null;
        try {
            zip = FileBuffer.openFile(dir);
            int count = seekDirectory(zip);
            String[] found = new String[count];
            int n = 0;
            for (int i = 0; i < count; i++) {
                String name = readEntry(zip, null);
                // Folder entries end in '/'.
                if (!name.endsWith("/"))
                    found[n++] = name;
            }
            names = new String[n];
            System.arraycopy(found, 0, names, 0, n);
        } catch (Exception e) {
        }
        if (zip != null)
            zip.close();
        return names;
    }

    /**
     * Opens a member as a source of its uncompressed bytes; the archive stays open until the
     * member is closed.
     */
    public static final ByteSource openMember(String path) {
        // The member name is everything after the last comma and is matched below without regard
        // to case.
        String member = path.substring(path.lastIndexOf(',') + 1);
        final ByteSource zip = FileBuffer.openFile(archiveRoot(path));
        try {
            int count = seekDirectory(zip);
            int[] entry = new int[4];
            for (int i = 0; i < count; i++) {
                if (readEntry(zip, entry).equalsIgnoreCase(member)) {
                    // Local header: 30 bytes, then the name and the extra field.
                    zip.seek(entry[3] + 26);
                    final int start = entry[3] + 30 + readShort(zip) + readShort(zip);
                    final int size = entry[2];
                    // Method 0, stored: the archive source's length is cut to the end of the data,
                    // start plus the compressed size.
                    if (entry[0] == 0) {
                        zip.length = start + entry[1];
                        return new StreamBuffer(path, new SourceStreamOpener(zip, start), true);
                    }
                    // Any method other than 8, deflate, ends the search and fails below.
                    if (entry[0] != 8)
                        break;
                    return new StreamBuffer(path, new StreamOpener() {
                        public InputStream openStream() throws IOException {
                            // In jzlib, a second argument of true reads raw deflate data with no
                            // zlib header, as zip members hold.
                            return new InflaterInputStream(new SourceInputStream(zip, start), true) {
                                private int left = size;

                                public int read(byte[] b, int off, int len) throws IOException {
                                    int r = super.read(b, off, len);
                                    if (r > 0)
                                        left -= r;
                                    return r;
                                }

                                // Reports the directory's uncompressed size less the bytes handed
                                // out so far, counting down on each read without asking the
                                // inflater.
                                public int available() {
                                    return left;
                                }
                            };
                        }

                        public void closeStream(InputStream s) {
                            try {
                                s.close();
                            } catch (Exception e) {
                            }
                        }

                        // Closing a stream leaves the archive open; only release closes it.
                        public void release() {
                            zip.close();
                        }
                    }, true);
                }
            }
        } catch (Exception e) {
        }
        // Reached when no member matches, the method is unsupported or a read failed: the archive
        // is closed and an IOException carrying the path is thrown unchecked.
        zip.close();
        throw DirectoryLister.<RuntimeException>rethrow(new IOException(path));
    }

    /**
     * Finds the end record within the last 64 KB and moves to the central directory; returns
     * the number of entries.
     */
    private static int seekDirectory(ByteSource zip) throws IOException {
        // The end record is at least 22 bytes and may be followed by a comment of up to 65535
        // bytes. The scan therefore starts 22 bytes before the end and goes back no further than
        // that, nor below 0.
        for (int p = zip.length - 22; p >= 0 && p >= zip.length - 22 - 65535; p--) {
            zip.seek(p);
            // The end-record signature, P K 5 6, read little-endian.
            if (zip.readInt() == 0x06054b50) {
                zip.seek(p + 10);
                // Offset 10 holds the total entry count and offset 16 the directory's start.
                int count = readShort(zip);
                zip.seek(p + 16);
                zip.seek(zip.readInt());
                return count;
            }
        }
        throw new IOException();
    }

    /**
     * Reads one central directory entry; entry gets method, compressed size, size and local
     * header offset.
     */
    private static String readEntry(ByteSource zip, int[] entry) throws IOException {
        // Central header fields sit at fixed offsets: 10 method, 20 compressed size, 24 size, 28
        // to 32 the three lengths, 42 the local header offset and 46 the name.
        int start = zip.getPosition();
        if (zip.readInt() != 0x02014b50)
            throw new IOException();
        zip.seek(start + 10);
        int method = readShort(zip);
        zip.seek(start + 20);
        int compressed = zip.readInt();
        int size = zip.readInt();
        int nameLength = readShort(zip);
        int extraLength = readShort(zip);
        int commentLength = readShort(zip);
        zip.seek(start + 42);
        int offset = zip.readInt();
        byte[] name = new byte[nameLength];
        zip.readBytes(name, 0, nameLength);
        // Skips the name, extra field and comment so the next call starts at the next entry.
        zip.seek(start + 46 + nameLength + extraLength + commentLength);
        if (entry != null) {
            entry[0] = method;
            entry[1] = compressed;
            entry[2] = size;
            entry[3] = offset;
        }
        // The name bytes are decoded with the platform's default charset.
        return new String(name);
    }

    /**
     * Two bytes, low byte first.
     */
    private static int readShort(ByteSource zip) {
        return (zip.readByte() & 0xff) + ((zip.readByte() & 0xff) << 8);
    }

    /**
     * Lets openMember throw an IOException without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
