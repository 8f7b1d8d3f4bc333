/*
 * Downloads a URL into a ByteSource, either as a raw file or as a text page. In text mode it
 * writes a header, a separator line, and the body with HTML tags replaced by spaces and &nbsp;
 * entities removed. On cancel or low space it then adds a closing notice with a resume link of the
 * form url!offset. A trailing !offset on the URL resumes from that byte by sending a Range header
 * and skipping bytes the server still sends before it. Progress goes to static fields on
 * PageRenderer, cancellation comes through cancelled, and the file-mode result goes to status.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpDownloader {
  public static final int STATUS_OK = 0;
  public static final int STATUS_NO_SPACE = 1;
  public static final int STATUS_FAILED = 2;
  private static final String SEPARATOR = "-------------------------\r\n\r\n";
  private static final String NEWLINE = "\r\n";
  /**
   * Size of each read; the text buffer is twice this.
   */
  private static int bufferSize;
  /**
   * Set from another thread to stop the running download; reset at the start of each call.
   */
  public static boolean cancelled;
  /**
   * Only file mode sets a failure code; text mode leaves STATUS_OK.
   */
  public static int status;

  /**
   * Removes every "&nbsp;" in place and returns the new length; the last 8 bytes are never
   * scanned, so an entity there survives.
   */
  private static int stripNbspEntities(byte[] buf, int length) {
    int i = 0;
    while (i < length - 8) {
      // Check for "&nbsp;" sequence: 26 6e 62 73 70 3b
      if (buf[i] == 0x26 && buf[i + 1] == 0x6e && buf[i + 2] == 0x62 &&
          buf[i + 3] == 0x73 && buf[i + 4] == 0x70 && buf[i + 5] == 0x3b) {
        // Remove the 6 bytes by shifting remaining data
        length -= 6;
        // Shifts the tail left by six bytes over the entity.
        System.arraycopy(buf, i + 6, buf, i, length - i);
        // Don't increment i, continue checking in case of consecutive entities
        continue;
      }
      i++;
    }
    return length;
  }

  public static final void download(String urlStr, ByteSource dest, boolean isFileDownload) {
    // 4096-byte reads when the runtime reports more than 300000 bytes of memory, otherwise 512.
    bufferSize = Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512;
    status = STATUS_OK;
    cancelled = false;
    Resources.pause(500);
    HttpConnection conn = null;
    DataInputStream in = null;
    int headerPos = 0;
    int copyStart = 0;
    boolean lowSpace = false;
    if (!urlStr.toUpperCase().startsWith("HTTP://") && !urlStr.toUpperCase().startsWith("HTTPS://"))
      urlStr = "http://" + urlStr;
    // A trailing "!offset" gives the byte offset to resume from
    int exclPos = urlStr.lastIndexOf('!');
    if (exclPos >= 1 && exclPos <= urlStr.length() - 1) {
      try {
        copyStart = Integer.valueOf(urlStr.substring(exclPos + 1, urlStr.length()));
      } catch (Exception e) {
      }
      urlStr = urlStr.substring(0, exclPos);
    }
    // Files always restart from the beginning.
    if (isFileDownload)
      copyStart = 0;
    int downloadedSize = 0;
    try {
      if (!isFileDownload)
        dest.writeString(Resources.strings[71] + urlStr + "!" + copyStart + "\r\n\r\n");
      int remainingRedirects = 5;

      do {
        Resources.collectGarbageIfLow();
        conn = (HttpConnection) Connector.open(urlStr);
        if (copyStart > 0)
          conn.setRequestProperty("Range", "bytes=" + copyStart + "-");
        conn.setRequestProperty("Connection", "Close");
        in = conn.openDataInputStream();
        // Each request uses up one of five tries; 301, 302 and 307 replies are followed to their
        // Location header.
        remainingRedirects--;
        int responseCode = conn.getResponseCode();
        if ((responseCode == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_MOVED_TEMP
            || responseCode == HttpConnection.HTTP_TEMP_REDIRECT) && remainingRedirects >= 0) {
          urlStr = conn.getHeaderField("Location");
          in.close();
          conn.close();
          in = null;
          conn = null;
        } else {
          // Any other reply ends the loop with conn and in left open for reading.
          remainingRedirects = 0;
        }
      } while (remainingRedirects != 0);

      if (copyStart > 0) {
        String contentRange = conn.getHeaderField("Content-Range");
        if (contentRange != null) {
          try {
            // Takes the start from a header such as bytes 1000-1999/2000, giving downloadedSize
            // 1000 so the loop below skips nothing.
            downloadedSize = Integer.parseInt(contentRange.substring(6, contentRange.indexOf("-")));
          } catch (Exception e) {
          }
        }
      }

      // Adds the resume offset so the total covers the whole resource: 1000 bytes remaining after
      // offset 1000 give 2000.
      int lengthFromHeader = (int) conn.getLength() + downloadedSize;
      boolean hintAvailable = lengthFromHeader > 0;
      if (!hintAvailable) {
        // Without a length, 100000 serves as the cycle for the negative progress value below.
        lengthFromHeader = 100000;
      } else {
        PageRenderer.totalKb = (lengthFromHeader + 1023) / 1024;
        if (isFileDownload) {
          // Needs the whole file plus 5000 bytes free before starting.
          lowSpace = FileBuffer.availableSpace() < 5000 + lengthFromHeader;
          if (lowSpace) {
            throw new Exception("");
          }
        }
      }

      if (!isFileDownload) {
        if (hintAvailable) {
          dest.writeString(Resources.strings[72] + lengthFromHeader + Resources.strings[73] + "\r\n\r\n");
        }
        if (copyStart > 0) {
          dest.writeString(Resources.strings[100] + copyStart + "\r\n\r\n");
        }
        // Remembers where the separator starts so the error path can overwrite the text from here.
        headerPos = dest.position();
        dest.writeString(SEPARATOR);
      }
      byte[] tmp = new byte[bufferSize];
      byte[] buffer = new byte[bufferSize * 2];
      int bufferFill;
      boolean inTag = false;
      bufferFill = 0;
      int bytesRead;
      do {
        int toRead;
        if (hintAvailable) {
          toRead = lengthFromHeader - downloadedSize;
          if (toRead > bufferSize)
            toRead = bufferSize;
        } else {
          // Without a length, asks for what is available but at least one byte, so the read waits
          // for data or end of stream.
          toRead = in.available();
          if (toRead < 1)
            toRead = 1;
          if (toRead > bufferSize)
            toRead = bufferSize;
        }

        // Fewer than 5000 free bytes beside the room for what is buffered (up to two blocks)
        // stops the download; what is buffered is written first.
        lowSpace = FileBuffer.availableSpace() < 5000 + bufferSize * 2;
        if (lowSpace || cancelled) {
          if (!isFileDownload)
            bufferFill = stripNbspEntities(buffer, bufferFill);
          if (bufferFill > 0)
            dest.writeBytes(buffer, 0, bufferFill);
          // The empty exception sends control to the catch block, which writes the stop notice.
          throw new Exception("");
        }
        bytesRead = in.read(tmp, 0, toRead);
        if (bytesRead > 0) {
          for (int i = 0; i < bytesRead; i++) {
            // Bytes before copyStart are dropped; if the server ignored the Range header,
            // downloadedSize starts at 0 and the first copyStart bytes are skipped here.
            if (downloadedSize + i >= copyStart) {
              if (isFileDownload) {
                buffer[bufferFill++] = tmp[i];
              } else {
                // Everything from < through the matching > is dropped and the closing > becomes
                // one space, so <b>hi</b> gives " hi ".
                if (tmp[i] == (byte) '<')
                  inTag = true;
                if (tmp[i] != (byte) '>' && !inTag)
                  buffer[bufferFill++] = tmp[i];
                if (tmp[i] == (byte) '>') {
                  inTag = false;
                  buffer[bufferFill++] = (byte) ' ';
                }
              }
              // Flushes when within 10 bytes of the 2 * bufferSize capacity.
              if (bufferFill >= bufferSize * 2 - 10) {
                if (!isFileDownload)
                  bufferFill = stripNbspEntities(buffer, bufferFill);
                if (bufferFill > 10) {
                  dest.writeBytes(buffer, 0, bufferFill - 10);
                  // The last 10 bytes are kept back so an "&nbsp;" split across two flushes is
                  // still found.
                  System.arraycopy(buffer, bufferFill - 10, buffer, 0, 10);
                  bufferFill = 10;
                }
              }
            }
          }
          downloadedSize += bytesRead;
        }
        // True while bytes before the resume offset are still being discarded.
        PageRenderer.skipping = downloadedSize < copyStart;
        PageRenderer.loadedKb = downloadedSize / 1024;
        if (hintAvailable)
          PageRenderer.progress = downloadedSize * 70 / lengthFromHeader;
        else
          PageRenderer.progress = -(downloadedSize % lengthFromHeader) * 70 / lengthFromHeader;
        Thread.yield();
      } while (bytesRead > 0);
      if (bufferFill > 0) {
        if (!isFileDownload)
          bufferFill = stripNbspEntities(buffer, bufferFill);
        if (bufferFill > 0)
          dest.writeBytes(buffer, 0, bufferFill);
      }
    } catch (Exception e) {
      try {
        if (!isFileDownload) {
          dest.writeString(SEPARATOR);
          if (lowSpace || cancelled) {
            if (lowSpace)
              dest.writeString(Resources.strings[74]);
            else
              dest.writeString(Resources.strings[78]);
            dest.writeString(NEWLINE);
            dest.writeString(Resources.strings[75]);
            dest.writeString(NEWLINE);
            dest.writeString(SEPARATOR);
            // The resume link starts 128 bytes before what was received, but not before the
            // original offset or 0; 5000 bytes received from offset 0 give !4872.
            int startPos = downloadedSize - 128;
            if (startPos < copyStart)
              startPos = copyStart;
            if (startPos < 0)
              startPos = 0;
            dest.writeString(urlStr + "!" + startPos);
            dest.writeString(NEWLINE);
          } else {
            dest.writeString(Resources.strings[76]);
          }
          // Overwrites the text at the saved position with strings[77]; headerPos stays 0 when the
          // failure came before the header was written.
          if (headerPos != 0) {
            dest.seek(headerPos);
            dest.writeString(Resources.strings[77] + "\r\n\r\n");
          }
        } else if (lowSpace) {
          status = STATUS_NO_SPACE;
        } else {
          status = STATUS_FAILED;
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
      try {
        if (dest != null)
          dest.close();
        // Only a failed file download is deleted; text pages are kept with their notice.
        if (status != STATUS_OK)
          FileBuffer.deleteWithCompanions(dest.name, false);
        dest = null;
      } catch (Exception e) {
      }
    }
  }
}
