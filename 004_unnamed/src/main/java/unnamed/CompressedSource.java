/*
 * Presents a dictionary-compressed file as a seekable byte source of its expanded text. The file
 * starts with three magic values and a 256-entry table that maps each byte value to a word of up
 * to 255 bytes, and every later byte is one such symbol. Reads reach refill, which uses
 * blockOffsets to find the nearest 4096-byte block of symbols and then decodes forward into the
 * window. blockOffsets and the expanded length come from a companion index file, or from flush
 * when needsIndex reports the index missing; flush scans the whole file once and saves the index.
 */
package unnamed;

public class CompressedSource extends WindowBuffer {
  private static final int MAGIC1 = 0x2d382121;
  private static final int MAGIC2 = 0x21746942;
  private static final int MAGIC3 = 33;
  private static final int BLOCK_SIZE = 4096;
  private static final int TABLE_SIZE = 256;
  /**
   * Holds up to 256 symbols read in one call by findBlock and refill.
   */
  private byte[] symbolBuffer = new byte[TABLE_SIZE];
  private ByteSource storage;
  private int dataOffset;
  private boolean indexMissing;
  private int progress = -1;
  private boolean aborted;
  /**
   * Word for each symbol value; a null entry expands to nothing.
   */
  private byte[][] dictionary = new byte[TABLE_SIZE][];
  /**
   * Entry j is the expanded position of the first symbol at compressed offset dataOffset + 4096 *
   * j.
   */
  private int[] blockOffsets;

  public static final String indexName(String filename) {
    String s = ByteSource.indexPath(filename);
    // Derives the name by replacing the last character of ByteSource's index path with 'y'.
    return s.substring(0, s.length() - 1) + 'y';
  }

  private final boolean loadIndex() {
    boolean flag = true;
    ByteSource index = null;
    try {
      index = FileBuffer.open(indexName(name));
      // The stored compressed size must match, so an index saved for a file of another size is not
      // used.
      if (index.readInt() != storage.length)
        throw new Exception();
      length = index.readInt();
      // Block count rounds up: 10000 symbol bytes give (10000 + 4095) / 4096 = 3 blocks.
      int i = (((storage.length - dataOffset) + BLOCK_SIZE) - 1) / BLOCK_SIZE;
      // Three header ints plus one int per block, so with 3 blocks the index must be 24 bytes
      // long.
      if (index.length != 12 + (4 * i))
        throw new Exception();
      if (index.readInt() != i)
        throw new Exception();
      blockOffsets = new int[i];
      for (int j = 0; j < i; j++)
        blockOffsets[j] = index.readInt();
    } catch (Exception e) {
      flag = false;
    }
    if (index != null)
      index.close();
    return flag;
  }

  private final void saveIndex() {
    ByteSource file = null;
    try {
      int blockCount = (((storage.length - dataOffset) + BLOCK_SIZE) - 1) / BLOCK_SIZE;
      // Skips writing unless free space covers the offsets plus some slack; availableSpace returns
      // 0 when its query fails.
      if (FileBuffer.availableSpace() < blockCount * 4 + 4 + 100)
        throw new Exception();
      file = FileBuffer.open(indexName(name));
      file.writeInt(storage.length);
      file.writeInt(length);
      file.writeInt(blockCount);
      for (int i = 0; i < blockCount; i++)
        file.writeInt(blockOffsets[i]);
    } catch (Exception ex) {
    }
    if (file != null)
      file.close();
  }

  /**
   * Rebuilds blockOffsets and the expanded length by reading every symbol byte and summing word
   * lengths, then saves the index; cancel makes it return early without saving.
   */
  public final void flush() {
    Resources.collectGarbageIfLow();
    clearWindow();    // window is filled with code bytes below
    int numBlocks = (((storage.length - dataOffset) + BLOCK_SIZE) - 1) / BLOCK_SIZE;
    blockOffsets = new int[numBlocks];
    storage.seek(dataOffset);
    length = 0;
    aborted = false;
    for (int j = 0; j < numBlocks; j++) {
      // Reports 0 to 69 while scanning; -1 means idle.
      progress = (j * 70) / numBlocks;
      blockOffsets[j] = length;
      // Reads one block in window-sized pieces; a zero-byte read means the file ended inside the
      // last block.
      for (int remaining = BLOCK_SIZE; remaining > 0;) {
        int bufferCapacity = remaining > window.length ? window.length : remaining;
        int bytesRead = storage.readBytes(window, 0, bufferCapacity);
        if (bytesRead == 0)
          break;
        remaining -= bytesRead;
        for (int i = 0; i < bytesRead; i++) {
          int symbol = window[i] & 0xff;
          if (dictionary[symbol] != null)
            length += dictionary[symbol].length;
        }
        if (aborted)
          return;
      }
    }
    saveIndex();
    progress = -1;
  }

  /**
   * Throws the original exception when the magic values do not match or the table cannot be read;
   * open turns that into a fallback source.
   */
  private CompressedSource(ByteSource file) {
    super(file.name, true);
    try {
      storage = file;
      int magic1 = file.readInt();
      int magic2 = file.readInt();
      byte magic3 = file.readByte();
      if (magic1 == MAGIC1 && magic2 == MAGIC2 && magic3 == MAGIC3) {
        for (int i = 0; i < TABLE_SIZE; i++) {
          // A zero length byte marks an unused symbol.
          int wordLength = file.readByte() & 0xff;
          if (wordLength > 0) {
            dictionary[i] = new byte[wordLength];
            storage.readBytes(dictionary[i], 0, wordLength);
          } else {
            dictionary[i] = null;
          }
        }

        // Symbol data starts right after the table.
        dataOffset = storage.position();
        Resources.collectGarbageIfLow();
        length = 0;
        // length stays 0 unless loadIndex sets it, so no text can be read until an index loads or
        // flush runs.
        indexMissing = !loadIndex();
      } else {
        throw new Exception();
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static final boolean isTcrName(String path) {
    // Case-insensitive test for the .TCR extension.
    return path.toUpperCase().endsWith(".TCR");
  }

  public static final ByteSource open(String path) {
    FileBuffer file = FileBuffer.open(path);
    try {
      return new CompressedSource(file);
    } catch (Exception e) {
      file.close();
      // Any construction failure, such as a wrong header, yields the source ByteSource.create
      // builds for a bundled resource instead of an exception.
      return ByteSource.create("resource:res/badformat.txt");
    }
  }

  public final void close() {
    storage.close();
  }

  /**
   * Returns the expanded position of the first symbol boundary at or after targetPosition, with
   * storage left at the symbol that starts there.
   */
  private final int findBlock(int targetPosition) {
    // Binary search for the last block whose start offset is at most
    // `targetPosition`.
    int high = blockOffsets.length - 1;
    int low = 0;
    while (high != low) {
      int mid = (high + low) / 2;
      if (targetPosition < blockOffsets[mid])
        high = mid; // Target is before this block, narrow upper bound
      else if (low == mid)
        high = low; // Cannot narrow further (low == mid), set high to low
      else
        low = mid; // Target is at or after this block, narrow lower bound
    }
    // Each block holds exactly 4096 symbol bytes, so its compressed offset is computed directly.
    storage.seek(BLOCK_SIZE * high + dataOffset);
    int j = blockOffsets[high];
    for (; j != targetPosition;) {
      int base = storage.position();
      storage.readBytes(symbolBuffer, 0, TABLE_SIZE);
      for (int k = 0; k < TABLE_SIZE; k++) {
        int symbol = symbolBuffer[k] & 0xff;
        if (dictionary[symbol] != null)
          j += dictionary[symbol].length;
        // Boundaries need not hit the target exactly: with target 10 and words of 4 and 8 bytes, j
        // goes 4 then 12, so the result is 12.
        if (j >= targetPosition) {
          storage.seek(base + k + 1);
          return j;
        }
      }
    }

    return j;
  }

  protected final boolean refill() {
    // Aims to centre the window on position, then findBlock moves the start forward to a symbol
    // boundary.
    windowStart = position - (window.length / 2);
    if (windowStart < 0)
      windowStart = 0;
    try {
      windowStart = findBlock(windowStart);
      // Capped by the expanded bytes left and by the window size.
      windowLength = length - windowStart;
      if (windowLength > window.length)
        windowLength = window.length;
      int cur = 0;
      do {
        storage.readBytes(symbolBuffer, 0, TABLE_SIZE);
        for (int i = 0; i < TABLE_SIZE; i++) {
          int i1 = symbolBuffer[i] & 0xff;
          if (dictionary[i1] != null) {
            int j1 = dictionary[i1].length;
            // Stops before a word that would not fit, so the window ends on a symbol boundary
            // where the next refill can resume.
            if (cur + j1 > windowLength) {
              windowLength = cur;
              return true;
            }
            System.arraycopy(dictionary[i1], 0, window, cur, j1);
            cur += j1;
          }
        }

      } while (true);
    } catch (Exception e) {
      // Read errors report a failed refill to the caller.
      return false;
    }
  }

  public final int getProgress() {
    return progress;
  }

  public final boolean needsIndex() {
    return indexMissing;
  }

  public final void cancel() {
    aborted = true;
  }

  /**
   * Casting to the unchecked type parameter lets any Throwable, checked or not, propagate without
   * a throws clause; returning RuntimeException lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
