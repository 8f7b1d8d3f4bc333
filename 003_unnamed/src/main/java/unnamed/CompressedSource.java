/*
 * Reads a dictionary-coded file in which every source byte is a code that expands to the bytes of
 * its dictionary entry, or to nothing when the entry is empty. The constructor checks the header
 * and loads the 256 entries; the decoded length and the decoded start of each 4096-byte source
 * block then come from a stored index file or, when that is missing, from a flush pass. fillBuffer
 * uses the block starts to jump near the wanted position and decodes whole entries into the window
 * that BufferedSource reads.
 */
package unnamed;

public class CompressedSource extends BufferedSource {
    private static final int MAGIC_A = 758653217;
    private static final int MAGIC_B = 561277250;
    private static final int MAGIC_FLAG = 33;
    private static final int BLOCK_SIZE = 4096;
    private static final int TABLE_SIZE = 256;
    private byte[] symbolBuffer;
    private ByteSource source;

    private byte[][] dictionary;
    private int dataStart;

    // Decoded position at the start of each 4096-byte block of the source
    private int[] blockOffsets;
    private int progress;
    private boolean cancelled;
    private boolean indexMissing;

    /**
     * Index file name: the state file name with its last character replaced by 'y'.
     */
    public static final String getIndexPath(String name) {
        name = ByteSource.statePath(name);
        return name.substring(0, name.length() - 1) + 'y';
    }

    /**
     * Expects the index as source length, decoded length, block count and one int per block, 12 +
     * 4*n bytes. Any mismatch with the current source fails, leaving indexMissing set.
     */
    private final boolean loadIndex() {
        boolean success = true;
        ByteSource idx = null;
        try {
            idx = FileBuffer.openFile(getIndexPath(name));
            // The stored source length must equal the current one, so an index left over from a
            // different file is rejected.
            boolean sameSource = idx.readInt() == source.length;
            if (!sameSource)
                throw new Exception();

            // The decoded length is taken from the index, so no flush pass is needed when the
            // index loads.
            length = idx.readInt();

            // Block count is the coded data size rounded up to 4096: 10000 bytes after dataStart
            // give (10000 + 4095) / 4096 = 3.
            int numBlocks = (source.length - dataStart + BLOCK_SIZE - 1) / BLOCK_SIZE;
            boolean sameSize = idx.length == 12 + 4 * numBlocks;
            if (!sameSize)
                throw new Exception();

            boolean sameBlocks = idx.readInt() == numBlocks;
            if (!sameBlocks)
                throw new Exception();

            blockOffsets = new int[numBlocks];
            for (int i = 0; i < numBlocks; i++) {
                blockOffsets[i] = idx.readInt();
            }
        } catch (Exception e) {
            success = false;
        }

        // The index file is closed whether the load succeeded or threw.
        if (idx != null)
            idx.close();
        return success;
    }

    private final void saveIndex() {
        ByteSource idx = null;
        try {
            int numBlocks = (source.length - dataStart + BLOCK_SIZE - 1) / BLOCK_SIZE;

            // Nothing is written unless free space is at least 4 bytes per block plus 104. Any
            // exception is dropped, so a failed save reports nothing.
            if (FileBuffer.freeSpace() < numBlocks * 4 + 4 + 100)
                throw new Exception();
            idx = FileBuffer.openFile(getIndexPath(name));
            // Writes in the same order loadIndex reads: source length, decoded length, block
            // count, then each block's start.
            idx.writeInt(source.length);
            idx.writeInt(length);
            idx.writeInt(numBlocks);
            for (int i = 0; i < numBlocks; i++) {
                idx.writeInt(blockOffsets[i]);
            }

        } catch (Exception e) {
        }

        if (idx != null)
            idx.close();
    }

    /**
     * Decodes nothing. It sums entry lengths per code byte to find the decoded length and each
     * block's start, reading from dataStart, and progress runs 0..69.
     * Cancel returns early without saving, and progress keeps its last value.
     */
    public final void flush() {
        AppUi.collectGarbageIfLow();
        resetBuffer(); // buffer is filled with code bytes below
        source.seek(dataStart);
        int numBlocks = (source.length - dataStart + BLOCK_SIZE - 1) / BLOCK_SIZE;
        blockOffsets = new int[numBlocks];
        length = 0;
        cancelled = false;

        for (int block = 0; block < numBlocks; block++) {
            progress = block * AppUi.PROGRESS_STEPS / numBlocks;
            // A block's decoded start is recorded before that block's codes are counted.
            blockOffsets[block] = length;
            int toRead = BLOCK_SIZE;

            while (toRead > 0) {
                int r = toRead;
                if (r > buffer.length)
                    r = buffer.length;
                r = source.readBytes(buffer, 0, r);
                if (r == 0)
                    break;
                toRead -= r;
                for (int i = 0; i < r; i++) {
                    int x = buffer[i] & 255;
                    if (dictionary[x] != null)
                        length += dictionary[x].length;
                }
                // Cancel is checked after each chunk, so it takes effect within one buffer's worth
                // of codes.
                if (cancelled)
                    return;
            }
        }

        saveIndex();
        progress = -1;
    }

    private CompressedSource(ByteSource source) throws Exception {
        super(source.name, true);
        progress = -1;
        symbolBuffer = new byte[256];
        dictionary = new byte[TABLE_SIZE][];
        this.source = source;

        // The file must start with two ints and a flag byte equal to the constants; any mismatch
        // throws.
        int magicA = source.readInt();
        int magicB = source.readInt();
        byte flags = source.readByte();

        boolean valid = magicA == MAGIC_A && magicB == MAGIC_B && flags == MAGIC_FLAG;
        if (!valid)
            throw new Exception();

        for (int i = 0; i < TABLE_SIZE; i++) {
            // Each entry is a length byte, 0..255, followed by that many bytes; a zero length
            // leaves a null entry that expands to nothing.
            int len = source.readByte() & 255;
            if (len > 0) {
                dictionary[i] = new byte[len];
                source.readBytes(dictionary[i], 0, len);
            } else {
                dictionary[i] = null;
            }
        }

        dataStart = source.getPosition();
        AppUi.collectGarbageIfLow();
        length = 0;
        // Until an index is loaded or flush runs, length stays 0; needsIndex reports this case.
        indexMissing = !loadIndex();
    }

    public static final boolean isTcrName(String name) {
        return name.toUpperCase().endsWith(".TCR");
    }

    /**
     * A file that fails the header check is closed, and the bundled badformat text resource is
     * returned in its place instead of an error.
     */
    public static final ByteSource open(String name) {
        ByteSource s = FileBuffer.openFile(name);
        try {
            return new CompressedSource(s);
        } catch (Exception e) {
            s.close();
            return ByteSource.open("resource:res/badformat.txt");
        }
    }

    public final void close() {
        source.close();
    }

    /**
     * The search keeps low on a block whose start is not past targetPos and ends when high meets
     * low. The block it ends on need not be the last such block; the forward scan covers the rest.
     * Example: starts [0, 5000, 9000] with target 6000 end on block 1.
     */
    private final int seekBlock(int targetPos) {
        int high = blockOffsets.length - 1;
        int low = 0;
        while (high != low) {
            int mid = (low + high) / 2;
            if (targetPos < blockOffsets[mid]) {
                high = mid;
            } else if (low == mid) {
                high = low;
            } else {
                low = mid;
            }
        }
        source.seek(dataStart + BLOCK_SIZE * high);
        int symbolsDecoded = blockOffsets[high];

        // Scans 256 codes at a time and stops at the first code whose expansion reaches or passes
        // targetPos. It leaves the source just past that code and returns the decoded offset
        // there, which may exceed targetPos. From 5000, codes of length 2 and 3 toward 5003 return
        // 5005.
        while (symbolsDecoded != targetPos) {
            int blockStart = source.getPosition();
            source.readBytes(symbolBuffer, 0, 256);

            for (int i = 0; i < 256; i++) {
                int x = symbolBuffer[i] & 255;
                if (dictionary[x] != null)
                    symbolsDecoded += dictionary[x].length;
                if (symbolsDecoded >= targetPos) {
                    source.seek(blockStart + i + 1);
                    return symbolsDecoded;
                }
            }
        }
        return symbolsDecoded;
    }

    protected final boolean fillBuffer() {
        // Aims to centre the window on position. Example: with a 1024-byte buffer, position 3000
        // asks for a start of 2488, and the start then moves to the code boundary seekBlock
        // returns.
        bufferStart = position - buffer.length / 2;
        if (bufferStart < 0)
            bufferStart = 0;
        try {
            int symbolsDecoded = seekBlock(bufferStart);
            bufferStart = symbolsDecoded;
            // The window is capped at the remaining decoded bytes or the buffer size, whichever is
            // smaller.
            bufferLength = length - bufferStart;

            if (bufferLength > buffer.length)
                bufferLength = buffer.length;

            int dest = 0;
            while (true) {
                source.readBytes(symbolBuffer, 0, 256);
                for (int i = 0; i < 256; i++) {
                    int x = symbolBuffer[i] & 255;
                    if (dictionary[x] != null) {
                        int len = dictionary[x].length;
                        // Only whole entries are copied. The first entry that would not fit ends
                        // the window there, and the window's length shrinks to the bytes actually
                        // decoded.
                        if (dest + len <= bufferLength) {
                            System.arraycopy(dictionary[x], 0, buffer, dest, len);
                            dest += len;
                        } else {
                            bufferLength = dest;
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            resetBuffer();
        }
        // Only reached when decoding throws; the window is left empty.
        return false;
    }

    public final int getProgress() {
        return progress;
    }

    public final boolean needsIndex() {
        return indexMissing;
    }

    public final void cancel() {
        cancelled = true;
    }
}
