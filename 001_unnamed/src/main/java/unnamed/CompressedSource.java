package unnamed;

// ".TCR" reader: each compressed byte maps through a 256-entry dictionary
// to a byte string. a companion file (see companionPath) stores the
// decompressed offset of every 4096-byte chunk so the reader can seek.

public class CompressedSource extends BlockReader {

	// magic values check the file is really compressed, and not for example a plain text with .tcr on the extension
	private static final int MAGIC_A = 758653217;
	private static final int MAGIC_B = 561277250;
	private static final int MAGIC_KIND = 0x21;
	private static final int CHUNK_SIZE = 4096;			// compressed bytes per indexed chunk
	private static final int TABLE_SIZE = 256;			// dictionary entries, also the block size when scanning codes
	
	// read/write temp
	private byte[] scratch = new byte[TABLE_SIZE];		// one block of codes
	
	// pos
	private DataSource source;							// raw compressed feed
	private int dataStart;								// offset of the first code after the dictionary
	private boolean indexInvalid;						// companion index missing or invalid; sync() rebuilds it
																
	private int progress = -1;
	private boolean cancelled;
	
	private byte[][] dictionary = new byte[256][];		// byte -> target bytes slice
	private int[] chunkOffsets;							// decompressed offset of each chunk

	public static final String companionPath(String path) {
		path = DataSource.toIndexName(path);
		// The companion name is the index name with its last character replaced by 'y'.
		path = path.substring(0, path.length()-1);
		path += 'y';
		return path;
	}

	private final boolean readIndex() {
		boolean success = true;
		DataSource fcs = null;
		try {
			fcs = RecordStoreFile.openFile(companionPath(this.name));
			int size = fcs.readIntLE();
			// A raw size mismatch means the index belongs to another file version and is rejected.
			if (size != source.size) {
				throw new Exception();
			}
			this.size = fcs.readIntLE();
			int chunks = (source.size - dataStart + CHUNK_SIZE - 1) / CHUNK_SIZE;
			// Companion layout: three ints (raw size, decompressed size, chunk count) then one
			// offset per chunk, e.g. 3 chunks give 24 bytes.
			if (fcs.size != 12 + (chunks * 4)) {
				throw new Exception();
			}
			if (fcs.readIntLE() != chunks) {
				throw new Exception();
			}
			chunkOffsets = new int[chunks];
			for (int i=0; i<chunks; i++) {
				chunkOffsets[i] = fcs.readIntLE();
			}
		} catch (Exception e) {
			success = false;
		}
		if (fcs != null) {
			fcs.close();
		}
		return success;
	}

	private final void writeIndex() {
		DataSource fcs = null;
		
		try {
			int chunks = (source.size - dataStart + CHUNK_SIZE - 1) / CHUNK_SIZE;
			// Needs room for every offset plus a margin before writing anything.
			if (RecordStoreFile.probeFreeSpace() < (chunks * 4) + 4 + 100) {
				throw new Exception();
			}
			fcs = RecordStoreFile.openFile(companionPath(this.name));
			// Writes the fields in the order readIndex reads them.
			fcs.writeIntLE(source.size);
			fcs.writeIntLE(this.size);
			fcs.writeIntLE(chunks);
			for (int i=0; i<chunks; i++) {
				fcs.writeIntLE(chunkOffsets[i]);
			}
		} catch (Exception e) {

		}
		
		if (fcs != null) {
			fcs.close();
		}		
	}

	public final void sync() {
		
		UiHelper.gcIfLowMemory();
		// Chunk count rounds up, e.g. 9000 code bytes give 3 chunks, the last one partial.
		int chunks = (source.size - dataStart + CHUNK_SIZE - 1) / CHUNK_SIZE;
		chunkOffsets = new int[chunks];
		size = 0;
		cancelled = false;
		source.seek(dataStart);
		
		for (int chunk = 0; chunk < chunks; chunk++) {

			progress = ((chunk * UiHelper.PROGRESS_RANGE) / chunks);
			// Each entry is the decompressed size of all codes before this chunk.
			chunkOffsets[chunk] = size;

			int left = CHUNK_SIZE;
			while (left > 0) {
				int take = (left > window.length ? window.length : left);
				int read = source.readBytes(window, 0, take);
				if (read == 0) {
					break;
				}
				left -= read;
				for (int i=0; i<read; i++) {
					int key = window[i] & 0xff;
					if (dictionary[key] != null) {
						size += dictionary[key].length;
					}
				}
				// On cancel the offsets and size stay partial and no index is written.
				if (cancelled) {
					return;
				}
			}
		}

		writeIndex();
		indexInvalid = false;
		progress = -1;
	}

	private CompressedSource(DataSource source) throws Exception {
		super(source.name, true);
		
		this.source = source;
		int a = source.readIntLE();
		int b = source.readIntLE();
		// Read as a signed byte, which still equals 0x21 when valid.
		int kind = source.readByte();
		if (a != MAGIC_A || b != MAGIC_B || kind != MAGIC_KIND) {
			throw new Exception();
		}
		
		// read the dictionary: per entry a length byte, then that many bytes
		for (int i=0; i<TABLE_SIZE; i++) {
			// A length of 0 leaves the entry null, a code that expands to nothing.
			int targetLen = (source.readByte() & 0xff);
			if (targetLen > 0) {
				dictionary[i] = new byte[targetLen];
				source.readBytes(dictionary[i], 0, targetLen);
			} else {
				dictionary[i] = null;
			}
		}
		
		dataStart = source.position();
		
		UiHelper.gcIfLowMemory();
		
		size = 0;
		// Size stays 0 unless the index verifies; sync() must run before a missing index can be
		// used.
		indexInvalid = !readIndex();
	}	
	
	public static final boolean isCompressedName(String path) {
		return path.toUpperCase().endsWith(".TCR");
	}
	
	public static final DataSource openCompressed(String path) throws Exception {
		
		DataSource parent = RecordStoreFile.openFile(path);
		
		try {
			return new CompressedSource(parent);
		} catch (Exception e) {
			parent.close();
			return DataSource.open("resource:res/badformat.txt");
		}
	}
	
	public final void close() {
		source.close();
	}	
	
	// binary search on chunk offsets for starting pt (decompressed position <= wantedPosition)
	// get raw index, seek to it, and walk forward decoding code by code
	private final int findChunk(int wantedPosition) {		
		
		int left = chunkOffsets.length-1;
		int right = 0;
		
		// left is the upper bound and right the lower; the loop ends on the last chunk whose
		// offset is at most wantedPosition.
		while (left != right) {
			
			int slot = ((left+right)/2);
			
			if (wantedPosition < chunkOffsets[slot]) {
				left = slot;
			} else if (right == slot) {
				left = right;
			} else {
				right = slot;
			}
		}
		
		// Chunks hold a fixed count of raw codes, so a chunk number turns straight into a source
		// offset.
		source.seek((left * CHUNK_SIZE) + dataStart);
		
		int decompressedPos = chunkOffsets[left];
		while (decompressedPos != wantedPosition) {
			
			// read one block of codes, walk them
			int prevPos = source.position();
			source.readBytes(scratch, 0, TABLE_SIZE);
			boolean found = false;
			for (int i=0; i<TABLE_SIZE; i++) {
				int la = scratch[i] & 0xff;
				if (dictionary[la] != null) {
					decompressedPos += dictionary[la].length;
				}				
				// Can pass wantedPosition mid-entry, so the returned position may lie past the one
				// asked for.
				if (decompressedPos >= wantedPosition) {
					// done! seek the source to just after this code
					source.seek(prevPos+i+1);
					found = true;
					break;
				}
			}
			
			if (found) {
				break;
			}
		}
		
		return decompressedPos;
	}
	
	protected final boolean refill() {
		
		windowStart = position-(window.length/2);
		if (windowStart < 0) {
			windowStart = 0;
		}
		
		try {
			// The window begins where a code ends, since decoding cannot start inside an entry.
			windowStart = findChunk(windowStart);		// refil point (converted to decompressed pos)
			windowLength = size-windowStart;
			if (windowLength > window.length) {
				windowLength = window.length;
			}
			int fillpos = 0;
			
			// Leaves only through the full window or an exception, so a source that returns no
			// more codes loops here.
			while (true) {
				
				// read one block of codes, walk them
				source.readBytes(scratch, 0, TABLE_SIZE);
				
				for (int i=0; i<TABLE_SIZE; i++) {
					int la = scratch[i] & 0xff;
					if (dictionary[la] != null) {
						int keylen = dictionary[la].length;
						// An entry that would overflow the window ends the fill there, so the
						// window can be shorter than asked.
						if ((fillpos+keylen) > windowLength) {
							windowLength = fillpos;
							return true;
						}
						System.arraycopy(dictionary[la], 0, window, fillpos, keylen);
						fillpos += keylen;
					}
				}
			}
		} catch (Exception e) {
			;
		}
		
		return false;
	}
	
	public final int getProgress() {
		return progress;
	}
	
	public final boolean needsIndex() {
		// true when the companion index could not be read
		return indexInvalid;
	}	
	
	public final void cancel() {
		cancelled = true;
	}
}
