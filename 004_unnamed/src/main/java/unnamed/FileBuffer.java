/*
 * Reads and writes a file through the platform file API, using one shared static File object and a
 * handle for each instance. Reads go through WindowBuffer, whose window refill loads centred on
 * the current position. Writes go straight to the file at position, extend length and invalidate
 * the window. Static helpers check existence and free space and delete a file with its index
 * companions, swallowing errors.
 */
package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;

public class FileBuffer extends WindowBuffer {
  private static File file = new File();

  private FileBuffer(String address) {
    super(address, true);
    try {
      // A negative handle or length means the open failed; the handle is closed before throwing
      // when only the length query failed.
      handle = file.open(address);
      if (handle < 0) {
        throw new IOException();
      }
      length = file.length(handle);
      if (length < 0) {
        file.close(handle);
        throw new IOException();
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static final FileBuffer open(String file) {
    return new FileBuffer(file);
  }

  public final void close() {
    try {
      file.close(handle);
    } catch (Exception ex) {
      System.out.println("Exception: " + ex);
    }
  }

  protected final boolean refill() {
    // Centres the window on position: with a 4096-byte window and position 5000, it loads from
    // byte 2952.
    windowStart = position - (window.length / 2);
    if (windowStart < 0)
      windowStart = 0;
    windowLength = length - windowStart;
    if (windowLength > window.length)
      windowLength = window.length;
    if (windowLength > 0) {
      try {
        file.seek(handle, windowStart);
        file.read(handle, window, 0, windowLength);
      } catch (Exception e) {
        return false;
      }
    }
    return true;
  }

  private int handle;

  /**
   * Writes at position. Length grows when the write runs past the end.
   */
  public final int writeBytes(byte[] data, int pos, int amount) {
    try {
      if (file.seek(handle, position) < 0) {
        throw new IOException();
      }

      int result = file.write(handle, data, pos, amount);
      if (result < 0) {
        throw new IOException();
      }

      if (position + amount > length) {
        length = position + amount;
      }

      position += amount;
      // Clears the window so later reads do not return bytes cached before this write.
      clearWindow();
      return result;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public final void writeInt(int data) {
    // Little-endian order: 0x01020304 is written as 04 03 02 01.
    scratch[0] = (byte) (data & 0xff);
    scratch[1] = (byte) ((data >> 8) & 0xff);
    scratch[2] = (byte) ((data >> 16) & 0xff);
    scratch[3] = (byte) ((data >> 24) & 0xff);
    writeBytes(scratch, 0, 4);
  }

  public final void writeBoolean(boolean data) {
    if (data)
      scratch[0] = (byte) 1;
    else
      scratch[0] = (byte) 0;
    writeBytes(scratch, 0, 1);
  }

  public final void writeByte(byte data) {
    scratch[0] = data;
    writeBytes(scratch, 0, 1);
  }

  /**
   * Writes the string as bytes followed by CR LF.
   */
  public final void writeString(String s) {
    // Uses the platform default character encoding.
    byte text[] = s.getBytes();
    int i = text.length;
    byte bytes[] = new byte[i + 2];
    System.arraycopy(text, 0, bytes, 0, i);
    bytes[i++] = 13;
    bytes[i++] = 10;
    writeBytes(bytes, 0, i);
  }

  public static final boolean exists(String path) {
    boolean flag = false;
    try {
      flag = File.exists(path) >= 0;
    } catch (Exception e) {
    }
    return flag;
  }

  public static final int availableSpace() {
    int i = 0;
    try {
      // Returns 0 when the query fails, which makes callers' space checks fail.
      i = File.spaceAvailable();
    } catch (Exception e) {
    }
    return i;
  }

  private static final void deleteFile(String path) {
    try {
      if (File.exists(path) >= 0)
        File.delete(path);
    } catch (Exception e) {
    }
  }

  /**
   * With flag set, also deletes the ByteSource index and, for .TCR names, the CompressedSource
   * index.
   */
  public static final void deleteWithCompanions(String path, boolean flag) {
    deleteFile(path);
    if (flag) {
      deleteFile(ByteSource.indexPath(path));
      if (CompressedSource.isTcrName(path))
        deleteFile(CompressedSource.indexName(path));
    }
  }

  public static final boolean isDrivePath(String s) {
    return s.startsWith("a:\\") || s.startsWith("A:\\") || s.startsWith("4:\\");
  }

  public static final String parentDir(String s) {
    // Keeps the path up to and including its last backslash, so a:\books\x.txt gives a:\books\, or
    // returns . when there is no backslash.
    int i = s.lastIndexOf('\\');
    if (isDrivePath(s))
      return s.substring(0, i + 1);
    if (i >= 0)
      return s.substring(0, i + 1);
    return ".";
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
