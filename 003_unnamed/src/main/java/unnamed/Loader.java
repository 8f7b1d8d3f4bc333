package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP download into a ByteSource. A page is saved as text (tags and "&nbsp;" dropped, between a
 * header and a footer); a raw download is saved byte for byte and sets result.
 */
public class Loader {
    private static final String SEPARATOR = "-------------------------\r\n";
    private static int bufferSize;
    public static boolean cancelRequested;
    /**
     * 0 done, 1 not enough free space, 2 failed; only raw downloads set it.
     */
    public static int result;

    /**
     * Removes every "&nbsp;" in place and returns the new length; the last 8 bytes are never
     * scanned, so an entity there survives.
     */
    private static int stripEntities(byte[] buf, int length) {
        int i = 0;
        while (i < length - 8) {
            if (buf[i] == '&' && buf[i + 1] == 'n' && buf[i + 2] == 'b' && buf[i + 3] == 's' && buf[i + 4] == 'p' && buf[i + 5] == ';') {
                // Length shrinks before the tail moves left. i is not advanced, so "&nbsp;&nbsp;"
                // loses both entities.
                length -= 6;
                System.arraycopy(buf, i + 6, buf, i, length - i);
                continue;
            }
            i++;
        }
        return length;
    }

    public static final void load(String spec, ByteSource dest, boolean raw) {
        // Runtimes reporting more than 300000 bytes of heap get 4096-byte reads, others 512.
        bufferSize = Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512;
        result = 0;
        cancelRequested = false;
        AppUi.sleepMillis(500);
        HttpConnection conn = null;
        DataInputStream in = null;
        int headerPos = 0;
        int copyStart = 0;
        boolean lowSpace = false;
        String url = spec;
        if (!url.toUpperCase().startsWith("HTTP://") && !url.toUpperCase().startsWith("HTTPS://"))
            url = "http://" + url;
        // A trailing "!offset" gives the byte offset to resume from, e.g. "host/page!2048".
        int mark = url.lastIndexOf('!');
        if (mark >= 1 && mark <= url.length() - 1) {
            try {
                // A non-numeric offset leaves copyStart at 0, but the "!" part is still cut off.
                copyStart = Integer.parseInt(url.substring(mark + 1));
            } catch (Exception e) {
            }
            url = url.substring(0, mark);
        }
        // Raw downloads always start from byte 0.
        if (raw)
            copyStart = 0;
        int received = 0;
        try {
            if (!raw)
                dest.writeLine(AppUi.resourceStrings[71] + url + "!" + copyStart + "\r\n");
            // At most 5 redirects (301, 302, 307) are followed.
            int redirects = 5;
            do {
                AppUi.collectGarbageIfLow();
                conn = (HttpConnection) Connector.open(url);
                // A Range header is only sent when resuming.
                if (copyStart > 0)
                    conn.setRequestProperty("Range", "bytes=" + copyStart + "-");
                conn.setRequestProperty("Connection", "Close");
                in = conn.openDataInputStream();
                // Counted down once per request; any other answer sets it to 0 and ends the loop.
                redirects--;
                int code = conn.getResponseCode();
                if ((code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_TEMP_REDIRECT) && redirects >= 0) {
                    url = conn.getHeaderField("Location");
                    in.close();
                    conn.close();
                    in = null;
                    conn = null;
                } else {
                    redirects = 0;
                }
            } while (redirects != 0);

            if (copyStart > 0) {
                String range = conn.getHeaderField("Content-Range");
                if (range != null) {
                    // substring(6) skips "bytes ". received takes the server's start, so bytes
                    // before copyStart count as already passed.
                    try {
                        // "bytes 2048-4095/9000" gives 2048.
                        received = Integer.parseInt(range.substring(6, range.indexOf("-")));
                    } catch (Exception e) {
                    }
                }
            }

            int total = (int) conn.getLength();
            boolean known = total > 0;
            // A length of 0 or less counts as unknown.
            if (!known) {
                // Without a length header, 100000 serves only as the period of the moving marker.
                total = 100000;
            } else {
                // A resumed answer's length counts from the resume offset; total is the whole length.
                total += received;
                // Rounded up to whole kilobytes, e.g. 2500 bytes give 3.
                TextPager.loadedChunks = (total + 1023) / 1024;
                if (raw) {
                    // A raw download needs room for the whole file plus 5000 bytes before anything
                    // is read.
                    lowSpace = FileBuffer.freeSpace() < 5000 + total;
                    if (lowSpace)
                        throw new Exception();
                }
            }

            if (!raw) {
                if (known)
                    dest.writeLine(AppUi.resourceStrings[72] + total + AppUi.resourceStrings[73] + "\r\n");
                if (copyStart > 0)
                    dest.writeLine(AppUi.resourceStrings[100] + copyStart + "\r\n");
                // Remembered so the separator can be overwritten with a failure notice later.
                headerPos = dest.getPosition();
                dest.writeLine(SEPARATOR);
            }
            byte[] tmp = new byte[bufferSize];
            // Twice the read size, so a full read always fits once the buffer is flushed below
            // bufferSize * 2 - 10.
            byte[] buffer = new byte[bufferSize * 2];
            int fill = 0;
            boolean inTag = false;
            int n;
            do {
                int toRead;
                if (known) {
                    // Never asks for more than the declared length still owed. Once everything has
                    // arrived, this is 0, read returns 0 and the loop ends.
                    toRead = total - received;
                } else {
                    toRead = in.available();
                    // At least one byte is requested, so read blocks instead of returning 0 and
                    // ending the loop early.
                    if (toRead < 1)
                        toRead = 1;
                }
                if (toRead > bufferSize)
                    toRead = bufferSize;

                // Fewer than 5000 free bytes beside the room for what is buffered (up to two
                // blocks) stops the download; what is buffered is written first.
                lowSpace = FileBuffer.freeSpace() < 5000 + bufferSize * 2;
                if (lowSpace || cancelRequested) {
                    if (!raw)
                        fill = stripEntities(buffer, fill);
                    if (fill > 0)
                        dest.writeBytes(buffer, 0, fill);
                    throw new Exception();
                }
                n = in.read(tmp, 0, toRead);
                if (n > 0) {
                    for (int i = 0; i < n; i++) {
                        // Bytes before the resume offset are skipped when the server ignores Range.
                        if (received + i >= copyStart) {
                            if (raw) {
                                buffer[fill++] = tmp[i];
                            } else {
                                // Text between '<' and '>' is dropped and each '>' becomes a space.
                                if (tmp[i] == '<')
                                    inTag = true;
                                // The '<' was just marked as in a tag, so it is dropped too.
                                if (tmp[i] != '>' && !inTag)
                                    buffer[fill++] = tmp[i];
                                // Every '>' gives a space, even one outside a tag.
                                if (tmp[i] == '>') {
                                    inTag = false;
                                    buffer[fill++] = ' ';
                                }
                            }
                            // Each input byte adds at most one, so the check per byte keeps fill
                            // below twice bufferSize. With 512, a flush at 1014 writes 1004 bytes
                            // and keeps 10.
                            if (fill >= bufferSize * 2 - 10) {
                                if (!raw)
                                    fill = stripEntities(buffer, fill);
                                if (fill > 10) {
                                    dest.writeBytes(buffer, 0, fill - 10);
                                    // The last 10 bytes are kept back so an "&nbsp;" split across
                                    // two flushes is still found.
                                    System.arraycopy(buffer, fill - 10, buffer, 0, 10);
                                    fill = 10;
                                }
                            }
                        }
                    }
                    received += n;
                }
                // True while bytes before the resume offset are still being skipped.
                TextPager.loadStarted = received < copyStart;
                TextPager.loadedBytes = received / 1024;
                // A known length gives 0 to PROGRESS_STEPS. An unknown one gives a negative value
                // that wraps every 100000 bytes as the moving marker.
                if (known)
                    TextPager.progressPercent = received * AppUi.PROGRESS_STEPS / total;
                else
                    TextPager.progressPercent = -(received % total) * AppUi.PROGRESS_STEPS / total;
                Thread.yield();
            } while (n > 0);
            // Reached on end of stream (-1) or after the declared length (0).
            if (fill > 0) {
                if (!raw)
                    fill = stripEntities(buffer, fill);
                if (fill > 0)
                    dest.writeBytes(buffer, 0, fill);
            }
        } catch (Exception e) {
            try {
                if (!raw) {
                    dest.writeLine(SEPARATOR);
                    if (lowSpace || cancelRequested) {
                        dest.writeLine(AppUi.resourceStrings[lowSpace ? 74 : 78]);
                        dest.writeLine(AppUi.resourceStrings[75]);
                        dest.writeLine(SEPARATOR);
                        // The resume link points 128 bytes before what was received, but never
                        // before copyStart or 0.
                        int from = received - 128;
                        // With 4096 bytes received from offset 0, the link resumes at 3968.
                        if (from < copyStart)
                            from = copyStart;
                        if (from < 0)
                            from = 0;
                        dest.writeLine(url + "!" + from);
                    } else {
                        dest.writeLine(AppUi.resourceStrings[76]);
                    }
                    // Still 0 when the failure came before the header was finished; nothing is
                    // overwritten then.
                    if (headerPos != 0) {
                        dest.seek(headerPos);
                        dest.writeLine(AppUi.resourceStrings[77] + "\r\n");
                    }
                } else if (lowSpace) {
                    result = 1;
                } else {
                    result = 2;
                }
            } catch (Exception e1) {
            }
        } finally {
            try {
                if (in != null)
                    in.close();
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            }
            // Closed before the delete below, which only raw downloads reach.
            dest.close();
            // A failed raw download deletes the partial file; a page keeps what it got.
            if (result != 0)
                FileBuffer.deleteFile(dest.name, false);
        }
    }
}
