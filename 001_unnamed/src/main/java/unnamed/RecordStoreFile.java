package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreFile extends DataSource
{
	
	private int position;
	
	private StoreRef fileEntry;
	private StoreRef indexRef;
	private StoreRef chunkRef;
	private byte[] chunkTable;   // RecordId and Store for each chunk of this file
	private int chunkBase;       // position of buffer in file
	
	private static int CHUNK_SIZE = 1024;
	private static final String FILE_LIST = "FileList";
	private static final String CRASH_FLAG = "crash";

	private byte[] chunkBuffer = new byte[CHUNK_SIZE];
	private boolean chunkDirty;
	private boolean sizeDirty;
	private boolean tableDirty;
	
	/**
	 * Look for file, and return an open reference to its entry in the File List
	 * if found; otherwise, return null
	 */
	
	private static StoreRef findFileEntry(String findName)
	{
		// Names are compared in upper case, matching the upper-cased name the constructor stores.
		findName = findName.toUpperCase();
		StoreRef fileRef = new StoreRef();
		fileRef.store = null;
		RecordEnumeration e = null;
		try 
		{
			fileRef.store = RecordStore.openRecordStore(FILE_LIST, false);
			e = fileRef.store.enumerateRecords(null,null,false);
			while (e.hasNextElement())
			{
				fileRef.recordId = e.nextRecordId();
				byte[] fileRecord = fileRef.store.getRecord(fileRef.recordId);
				if (fileRecord != null)
				{
					// Only well-formed 43-byte records with a name length of at most 32 are
					// considered.
					if (fileRecord.length == 43 && fileRecord[0] <= 32)
					{
						if (findName.equals(new String(fileRecord,1,fileRecord[0])))
						{
							e.destroy();
							// The caller owns the open File List store and must close it.
							return fileRef;     // still open
						}
					}
				}
			}
			e.destroy();
		}
		catch (Exception ee) {}
		if (fileRef.store != null)
		{
			try { fileRef.store.closeRecordStore();  fileRef.store = null; } catch (Exception eee) {}
		}
		if (e != null)
		{
			try 
			{ 
				e.destroy();
			}
			catch (Exception ee) {}
		}
		return null;
	}
	
	
	/**
	 * Returns true if the file has an entry in the File List
	 */
	
	static final boolean exists(String filename)
	{
		StoreRef fileRef = findFileEntry(filename);
		if (fileRef == null)
		{
			return false;
		}
		try { fileRef.store.closeRecordStore();  fileRef.store = null; } catch (Exception ex) {}
		return true;
	}
	
	
	private StoreRef newStoreRef()
	{
		StoreRef newRef = new StoreRef();
		
		// First, try to find an existing store with room 
		String[] storeNames = RecordStore.listRecordStores();
		if (storeNames != null)
		{
			for (int i=0; i<storeNames.length; i++)
			{
				if (storeNames[i].equals(FILE_LIST) || storeNames[i].equals(CRASH_FLAG)) continue;
				newRef.store = null;
				try
				{
					newRef.store = RecordStore.openRecordStore(storeNames[i], false);
					// A store is reused only while it holds under 50 records; the thrown exception
					// just routes to closing it and trying the next name.
					if (newRef.store.getNumRecords() < 50)
					{
						newRef.recordId = newRef.store.addRecord(null,0,0);
						// Chunk and index store names are decimal short ids, so the store id can
						// be parsed back from the name; FILE_LIST and CRASH_FLAG are skipped above
						// because they are not numeric.
						newRef.storeId = Short.parseShort(storeNames[i]);
						return newRef;        // still open
					}
					else
					{
						throw new Exception();
					}
				}
				catch (Exception ee)
				{
					try { if (newRef.store != null) newRef.store.closeRecordStore(); } catch (Exception eee) {}
				}
			}
		}
		
		// No existing record store available; make a new one
		newRef.store = null;
		while (newRef.store == null)
		{
			// The id is derived from the clock, so the loop retries until a name is found that
			// does not already name a store.
			newRef.storeId = (short)(System.currentTimeMillis() % 32767);
			String tryName = String.valueOf(newRef.storeId);
			try
			{
				// Looking for a record store with this name
				newRef.store = RecordStore.openRecordStore(tryName, false);
				newRef.store.closeRecordStore();
				newRef.store = null;
			}
			catch (Exception ee)
			{
				// Couldn't open an existing store, so now make a new one
				try 
				{
					newRef.store = RecordStore.openRecordStore(tryName, true);
				}
				catch (Exception msgNum)
				{
					msgNum.printStackTrace();
					newRef.store = null;
					return null;
				}
			}
		}
		// Newly created store; make one record
		try
		{
			newRef.recordId = newRef.store.addRecord(null,0,0);
			return newRef;        // still open
		}
		catch (Exception newRec)
		{
			try 
			{ 
				newRef.store.closeRecordStore();
				newRef.store = null;
			} 
			catch (Exception storeOps) 
			{
				storeOps.printStackTrace();
			}
			return null;
		}
	}
	
	
	private void writeHeader() throws RecordStoreException
	{
		// File List record layout, 43 bytes: [0] name length, [1..32] name, [33..34] index store
		// id, [35..38] index record id, [39..42] size, all big-endian; findFileEntry and the
		// constructor rely on exactly this length.
		byte[] fileRecord = new byte[ 43 ];
		int len = Math.min(32,name.length());
		fileRecord[0] = (byte)len;
		System.arraycopy(name.getBytes(), 0, fileRecord, 1, len);
		fileRecord[33] = (byte)(indexRef.storeId >> 8);
		fileRecord[34] = (byte)(indexRef.storeId % 256);
		fileRecord[35] = (byte)(indexRef.recordId >> 24);
		fileRecord[36] = (byte)((indexRef.recordId >> 16) & 0xFF);
		fileRecord[37] = (byte)((indexRef.recordId >> 8) & 0xFF);
		fileRecord[38] = (byte)(indexRef.recordId & 0xFF);
		fileRecord[39] = (byte)(size >> 24);
		fileRecord[40] = (byte)((size >> 16) & 0xFF);
		fileRecord[41] = (byte)((size >> 8) & 0xFF);
		fileRecord[42] = (byte)(size & 0xFF);
		fileEntry.store.setRecord(fileEntry.recordId, fileRecord, 0, fileRecord.length);
	}
	
	
	/**
	 * RecordStoreFile constructor 
	 * 
	 * @param {String}  filename
	 */
	
	private RecordStoreFile(String filename)
	{
		super(filename.toUpperCase());
		
		// Open or create the file and the index store
		position = 0;
		fileEntry = findFileEntry(name);
		indexRef = null;
		
		if (fileEntry != null)
		{
			try 
			{
				// File exists, get the index info
				byte[] fileRecord = fileEntry.store.getRecord(fileEntry.recordId);
				if (fileRecord == null || fileRecord.length != 43)
				{
					throw new Exception();
				}
				
				indexRef = new StoreRef();
				indexRef.storeId = (short) ((fileRecord[33] & 0xFF) * 256 + (fileRecord[34] & 0xFF));
				indexRef.recordId = ((fileRecord[35] & 0xFF) << 24) | ((fileRecord[36] & 0xFF) << 16) |
						((fileRecord[37] & 0xFF) << 8) |   (fileRecord[38] & 0xFF);
				size = ((fileRecord[39] & 0xFF) << 24) | ((fileRecord[40] & 0xFF) << 16) |
						((fileRecord[41] & 0xFF) << 8) |   (fileRecord[42] & 0xFF);
				
				indexRef.store = RecordStore.openRecordStore(String.valueOf(indexRef.storeId),false);
				chunkTable = indexRef.store.getRecord(indexRef.recordId);
				if (chunkTable == null) chunkTable = new byte[0];
				
				// if file looks a bit corrupt, just clear everything and re-create the file from scratch
				if ( ((size + (CHUNK_SIZE-1)) / CHUNK_SIZE) * 6  !=  chunkTable.length)
				{
					throw new Exception();
				}
			}
			catch (Exception ex)
			{
				try 
				{ 
					if (indexRef != null)
						indexRef.store.closeRecordStore();
				}
				catch (Exception eee) {}
				try 
				{ 
					if (fileEntry != null)
						fileEntry.store.closeRecordStore();
				}
				catch (Exception eee) {}
				
				RecordStoreFile.delete(name,false);  // Remove corrupt file and its index records
				fileEntry = null;
				indexRef = null;
			}
		}
		
		if (fileEntry == null)
		{
			// File doesn't exist; create an entry, create an index and an empty chunk table entry
			fileEntry = new StoreRef();
			fileEntry.recordId = -1;
			fileEntry.store = null;
			try 
			{ 
				fileEntry.store = RecordStore.openRecordStore( FILE_LIST,true );
				// Under 2000 bytes free, no entry is created at all, so a failure cannot leave a
				// half-made file behind.
				if (fileEntry.store.getSizeAvailable() < 2000)
				{
					// No free space; don't want to create even a file entry record!
					fileEntry.store.closeRecordStore();
					fileEntry.store = null;
					throw new Exception( "No free space to create file " + name );
				}
				fileEntry.recordId = fileEntry.store.addRecord(null,0,0);
				
				// Create a new file
				size = 0;
				indexRef = newStoreRef();
				chunkTable = new byte[0];
				writeHeader();
			}
			catch (Exception ex)
			{
				try 
				{ 
					if (fileEntry != null)
					{ 
						if (fileEntry.recordId != -1)
						{
							fileEntry.store.deleteRecord( fileEntry.recordId );
						}
						fileEntry.store.closeRecordStore();
					}
				}
				catch (Exception eee) {}
				try 
				{ 
					if (indexRef != null)
					{
						indexRef.store.deleteRecord( indexRef.recordId );
						indexRef.store.closeRecordStore();
					}
				}
				catch (Exception eee) {}
				
				// Couldn't create the file
				throw RecordStoreFile.<RuntimeException>sneakyThrow(new IOException("No free space to create file " + name));
			}
		}
		
		// File is open
		chunkRef = new StoreRef();
		chunkRef.store = null;
		
		chunkDirty = false;
		tableDirty = false;
		sizeDirty  = false;
	}
	
	
	public static final RecordStoreFile openFile(String filename)
	{
		return new RecordStoreFile(filename);
	}
	
	
	private void flushChunk()
	{
		try 
		{
			// Only the bytes up to end of file are stored, so the last chunk of a 2500-byte file
			// holds 452 bytes while earlier chunks hold the full 1024.
			chunkRef.store.setRecord( chunkRef.recordId, chunkBuffer, 0, Math.min(CHUNK_SIZE,size-chunkBase) );
		}
		catch (Exception ex)
		{
			// A chunk that cannot be stored (e.g. a full store) is given up, and the failure goes
			// to the writer, whose later writes still go ahead
			chunkDirty = false;
			throw RecordStoreFile.<RuntimeException>sneakyThrow(ex);
		}
		
		chunkDirty = false;
	}
	
	
	private void flushTable()
	{
		try 
		{
			// The table array may be larger than needed after growth; only the 6 bytes per used
			// chunk are saved, which keeps the length check in the constructor valid.
			indexRef.store.setRecord(indexRef.recordId,chunkTable, 0, ((size+(CHUNK_SIZE-1)) / CHUNK_SIZE) * 6 );
		}
		catch (Exception ex) {}
		
		tableDirty = false;
	}
	
	
	public final void close()
	{
		// Flush any unsaved changes to the file
		try 
		{
			if (chunkDirty)  flushChunk();
		}
		catch (Exception ex) {}
		try 
		{
			if (sizeDirty)  writeHeader();
		}
		catch (Exception ex) {}
		
		if (tableDirty)  flushTable();
		
		// Close the file data record store
		try 
		{
			if (chunkRef.store != null)
				chunkRef.store.closeRecordStore();
		}
		catch (Exception ex) 
		{ 
			ex.printStackTrace();
		}
		
		// Close the indexing record store
		try 
		{
			indexRef.store.closeRecordStore();
		}
		catch (Exception ex) 
		{ 
			ex.printStackTrace();
		}

		// Close the file entry store
		try 
		{
			fileEntry.store.closeRecordStore();
		}
		catch (Exception ex) 
		{ 
			ex.printStackTrace();
		}
		
		fileEntry.store = null;
		fileEntry = null;
		indexRef.store = null;
		indexRef = null;
		chunkRef.store = null;
		chunkRef = null;
		chunkBuffer = null;
	}
	
	
	// Load the chunk holding the current position into the buffer
	private void loadChunk()
	{
		if (chunkDirty)  flushChunk();
		
		try 
		{
			if (chunkRef.store != null)
				chunkRef.store.closeRecordStore();
		}
		catch (Exception e)  {}
		
		chunkBase = (position / CHUNK_SIZE) * CHUNK_SIZE;   // first byte of this chunk
		chunkRef.store = null;
		
		// At end of a file that fills its last chunk there is no chunk to read; chunkRef.store stays
		// null so a following write creates a new chunk.
		if (position == size && size % CHUNK_SIZE == 0)
		{
			return;
		}
		
		// Each chunk has a 6-byte table entry: 2 bytes store id then 4 bytes record id,
		// big-endian. Position 3000 falls in chunk 2, entry at byte 12.
		int storeTableIndex = (position / CHUNK_SIZE) * 6;
		
		try 
		{
			if (chunkTable.length < storeTableIndex+6) throw new Exception();
			chunkRef.storeId = (short) ((chunkTable[storeTableIndex] & 0xFF) * 256 + (chunkTable[storeTableIndex+1] & 0xFF));
			chunkRef.recordId = ((chunkTable[storeTableIndex+2] & 0xFF) << 24) | ((chunkTable[storeTableIndex+3] & 0xFF) << 16) |
					((chunkTable[storeTableIndex+4] & 0xFF) << 8) |   (chunkTable[storeTableIndex+5] & 0xFF);
			chunkRef.store = RecordStore.openRecordStore(String.valueOf(chunkRef.storeId),false);
			byte[] newChunk = chunkRef.store.getRecord(chunkRef.recordId);
			System.arraycopy(newChunk,0,chunkBuffer,0,newChunk.length);
		}
		catch (Exception ex)
		{
			// Couldn't open the chunk; assume this file hasn't been written yet
			chunkRef.store = null;
			// A fresh zeroed buffer replaces the shared one, so bytes beyond what is later written
			// read back as 0.
			chunkBuffer = new byte[CHUNK_SIZE];
			for (int i=0; i<CHUNK_SIZE; i++)  chunkBuffer[i] = 0;   // fresh is cleared
		}
	}
	
	
	public final int readBytes(byte[] dst, int offset, int len)
	{
		// The buffer is reloaded when no chunk is open or the position lies outside the buffered
		// 1024 bytes.
		if (chunkRef.store == null || position < chunkBase || position >= (chunkBase+CHUNK_SIZE))
		{
			loadChunk();   
		}
		
		// Position before EOF by at least 1 byte, otherwise no action
		if ( position + len > size)
		{
			len = size - position;
			if (len <= 0)  return 0;
		}
		
		// Reads stop at the chunk end, and the remainder is read recursively from the next chunk.
		int temp = Math.min( len, chunkBase+CHUNK_SIZE-position );    // do as much of the request as possible with this chunk
		System.arraycopy(chunkBuffer,(position-chunkBase), dst, offset, temp);
		
		position += temp;
		if (len > temp)  
		{
			return (temp + readBytes(dst, offset+temp, len-temp) );
		}

		return temp;   // done
	}
	
	
	public final boolean readForward(byte[] b, int offset)
	{
		// Shouldn't do this with more than one Reader because all will share the position in the file
		// Position at or before last byte of file
		if (position > size-1)
			return false;
		
		if (chunkRef.store == null || position < chunkBase || position >= (chunkBase+CHUNK_SIZE))
			loadChunk();   // make sure we have the correct chunk loaded
		
		b[offset] = chunkBuffer[position - chunkBase];
		position += 1;
		
		return true;
	}
	
	
	public final boolean readBackward(byte[] b, int offset)
	{
		// Steps back and then reads the byte at the new position; false only at position 0.
		if (position == 0)
		{
			return false;
		}
		position -= 1;
		
		if (chunkRef.store == null || position < chunkBase || position >= (chunkBase+CHUNK_SIZE))
			loadChunk();   // make sure we have the correct chunk loaded
		
		b[offset] = chunkBuffer[position - chunkBase];

		return true;
	}
	
	
	public final byte readByte()
	{
		// Position at or before last byte of file
		if (position > size-1)  return (byte) 0;  // should be an EOF exception instead
		
		if (chunkRef.store == null || position < chunkBase || position >= (chunkBase+CHUNK_SIZE))
			loadChunk();   // make sure we have the correct chunk loaded

		// Increments the position first, then reads the byte it was at.
		return chunkBuffer[(++position) - chunkBase - 1];
	}
	
	
	public final int write(byte[] b, int offset, int len)
	{
		if (chunkRef.store == null || position < chunkBase || position >= (chunkBase+CHUNK_SIZE))
		{
			loadChunk();   // resets chunkBuffer when blank
		}
		
		// A null store after loadChunk means this chunk has no record yet, so one is allocated and
		// its table entry filled in.
		if (chunkRef.store == null)
		{
			// we have to create a new chunk; with no room for one the write fails
			StoreRef newChunk = newStoreRef();
			if (newChunk == null)  throw RecordStoreFile.<RuntimeException>sneakyThrow(new IOException("No free space to write file " + name));
			chunkRef = newChunk;
			tableDirty = true;
			
			// create a CHUNK_TABLE entry for this chunk
			int storeTableIndex = (position / CHUNK_SIZE) * 6;
			if (chunkTable.length < storeTableIndex + 6)
			{
				// Growth is at least 600 bytes (100 chunks) or half again the current length;
				// unused tail entries are never written out by flushTable.
				byte[] tempChunkTable = new byte[Math.max( 600, (chunkTable.length * 3) / 2 ) ];   // too small, so get a bigger one
				System.arraycopy(chunkTable, 0, tempChunkTable, 0, chunkTable.length);
				chunkTable = tempChunkTable;
			}
			chunkTable[storeTableIndex] = (byte) (chunkRef.storeId >> 8);
			chunkTable[storeTableIndex + 1] = (byte) (chunkRef.storeId & 0xFF);
			chunkTable[storeTableIndex + 2] = (byte) ((chunkRef.recordId >> 24) & 0xFF);
			chunkTable[storeTableIndex + 3] = (byte) ((chunkRef.recordId >> 16) & 0xFF);
			chunkTable[storeTableIndex + 4] = (byte) ((chunkRef.recordId >> 8) & 0xFF);
			chunkTable[storeTableIndex + 5] = (byte) (chunkRef.recordId & 0xFF);
		}
		
		int temp = Math.min( len, (chunkBase+CHUNK_SIZE-position) );    // do as much as we can with this chunk
		System.arraycopy(b,offset,chunkBuffer,(position-chunkBase), temp);
		position += temp;
		
		// Size only ever grows here; writing inside the file leaves it unchanged.
		if (position > size)
		{
			size = position;
			sizeDirty = true;
		}
		chunkDirty = true;
		
		// A write crossing a chunk boundary recurses, and the next call loads or creates the
		// following chunk.
		if (temp < len)
		{
			return (temp + write(b,offset+temp,len-temp));   // write the rest
		}
		return len;    // done
	}
	
	
	public final void writeIntLE(int value)
	{
		byte[] numeral = new byte[4];
		
 		numeral[0] = (byte) (value & 0xFF);
 		numeral[1] = (byte) ((value >> 8) & 0xFF);
 		numeral[2] = (byte) ((value >> 16) & 0xFF);
 		numeral[3] = (byte) ((value >> 24) & 0xFF);
		write(numeral,0,4);
	}
	
	
	public final void writeBoolean(boolean b)
	{
		byte[] boolData = new byte[1];
		if (b)
		{
			boolData[0] = (byte)1;
		}
		else
		{
			boolData[0] = (byte)0;
		}
		write(boolData, 0, 1);
	}
	
	
	public final void writeByte(byte b)
	{
		byte[] byteData = new byte[1];
		byteData[0] = b;
		write(byteData, 0, 1);
	}
	

	public final void writeString(String s)
	{
		byte[] bytes = s.getBytes();
		int len = bytes.length;
		byte[] data = new byte[len + 2];
		System.arraycopy(bytes, 0, data, 0, len);
		// Strings are written as their bytes followed by CR LF.
		data[len++] = 13;  // '\r'
		data[len++] = 10;  // '\n'
		write(data, 0, len);
	}
	
	
	static final int probeFreeSpace() 
	{
		try 
		{
			// The probe store is created only to read free space and is deleted again; 0 is
			// returned on any failure.
			RecordStore probe = RecordStore.openRecordStore("sizetest",true);
			int bytesfree = probe.getSizeAvailable();
			probe.closeRecordStore();
			RecordStore.deleteRecordStore("sizetest");
			return bytesfree;
		}
		catch (Exception ex)  {}
		return 0;
	}

	
	public final int position()
	{
		return position;
	}
	
	
	public final void seek(int newPos)
	{
		// The position is clamped to the range 0 to size.
		if (newPos > size)  newPos = size;
		if (newPos < 0)  position = 0;
		else position = newPos;
	}
	
	
	private static final void deleteFile(String filename)
	{
		byte[] fileRecord;
		StoreRef fileEntry;
		
		// remove the file entry	
		fileEntry = findFileEntry(filename);
		if (fileEntry == null) return;
		try 
		{
			fileRecord = fileEntry.store.getRecord(fileEntry.recordId);
			fileEntry.store.deleteRecord(fileEntry.recordId);
			fileEntry.store.closeRecordStore();

			// remove the index store and its chunks
			StoreRef indexRef = new StoreRef();
			indexRef.storeId = (short) ((fileRecord[33] & 0xFF) * 256 + (fileRecord[34] & 0xFF));
			indexRef.recordId = ((fileRecord[35] & 0xFF) << 24) | ((fileRecord[36] & 0xFF) << 16) |
					((fileRecord[37] & 0xFF) << 8) | (fileRecord[38] & 0xFF);
			int size = ((fileRecord[39] & 0xFF) << 24) | ((fileRecord[40] & 0xFF) << 16) |
					((fileRecord[41] & 0xFF) << 8) | (fileRecord[42] & 0xFF);
			byte[] chunkTable = null;
			
			indexRef.store = RecordStore.openRecordStore(String.valueOf(indexRef.storeId),false);
			chunkTable = indexRef.store.getRecord(indexRef.recordId);
			
			// The index record is removed before the chunks, so a failure while deleting chunks
			// can leave orphaned chunk records.
			indexRef.store.deleteRecord(indexRef.recordId);
			indexRef.store.closeRecordStore();
			
			int size2 = 0;
			if (chunkTable == null)
			{
				size2 = 0;
			}
			else
			{
				size2 = chunkTable.length / 6;
			}
			StoreRef chunkStore = new StoreRef();
			chunkStore.store = null;
			for (int i=0; i<size2; i++)
			{
				// Delete chunks
				short chunkStoreId = (short) ((chunkTable[i*6] & 0xFF) * 256 + (chunkTable[i*6 + 1] & 0xFF));
				// Consecutive chunks in the same store reuse one open store; it is closed only
				// when the store id changes.
				if (chunkStore.store != null && chunkStore.storeId != chunkStoreId)
				{
					try 
					{ 
						chunkStore.store.closeRecordStore(); 
					}
					catch (Exception ex)  {}
					chunkStore.store = null;
				}

				chunkStore.storeId = chunkStoreId;
				chunkStore.recordId = ((chunkTable[i*6 + 2] & 0xFF) << 24) | ((chunkTable[i*6 + 3] & 0xFF) << 16) |
						((chunkTable[i*6 + 4] & 0xFF) << 8) |   (chunkTable[i*6 + 5] & 0xFF);
				try 
				{
					if (chunkStore.store == null)
					{
						chunkStore.store = RecordStore.openRecordStore(String.valueOf(chunkStore.storeId),false);
					}
					chunkStore.store.deleteRecord(chunkStore.recordId);
				}
				catch (Exception ex)  {}
			}
			if (chunkStore.store != null)
			{
				chunkStore.store.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}


	}
	
	
	/**
	 * Delete the indicated file from the file system.
	 *
	 *
	 */

	public static final void delete(String filename, boolean removeIndices)
	{
		// Besides the file itself, index files and a compressed file list that belong to the same
		// name are removed.
		if (removeIndices)
		{
			if (ZipArchive.isContainer(filename))
			{
				// Found the remains of an uncompressed directory that needs to be cleaned out
				String[] list = ZipArchive.list(filename);
				if (list != null)
				{
					for (int i=0; i<list.length; i++)
					{
						// Remove the directory indices
						deleteFile(DataSource.toIndexName(list[i]));
					}
				}
			}
			else
			{
				// Remove index file for directory
				deleteFile(DataSource.toIndexName(filename));
			}
			
			if (CompressedSource.isCompressedName(filename))
			{
				// If we are deleting the remains of a compressed directory, also delete the compressed file list
				deleteFile(CompressedSource.companionPath(filename));
			}
		}

		// Remove file from list and delete its store, once an archive's members are listed
		deleteFile(filename);
	}
	
	
	public static final int listFiles(String[] dstList, int maxCount)
	{ 
		int count = 0;
		RecordStore store = null;
		RecordEnumeration e = null;
		
		try 
		{
			store = RecordStore.openRecordStore(FILE_LIST,false);
			e = store.enumerateRecords(null,null,false);
			
			while (e.hasNextElement())  
			{
				byte[] fileRecord = e.nextRecord();
				if (fileRecord != null && fileRecord.length == 43)
				{
					// Names are collected into dstList starting at index 0; maxCount is not checked,
					// and data files are overwritten by the next name instead of counted.
					dstList[count] = new String(fileRecord,1,fileRecord[0]).toUpperCase();
					if (! UiHelper.isDataFile(dstList[count]) )
					{
						count++;
					}
				}
			}	
		}
		catch (Exception ex) {}
		
		try 
		{ 
			if (e != null)  
				e.destroy(); 
		} 
		catch (Exception ex) {}
		
		try 
		{ 
			if (store != null)  
				store.closeRecordStore(); 
		} 
		catch (Exception ee) {}
		
		return count;
	}
	
	
	/**
	 * Returns true if the flag store was already present; otherwise it creates it, so the next
	 * call reports a crash unless clearCrashFlag runs first.
	 */
	static final boolean crashFlagExists()
	{
		try 
		{
			// Check for existence of a possible crash
			RecordStore crash = RecordStore.openRecordStore( CRASH_FLAG, false );
			crash.closeRecordStore();
			return true;
		}
		catch (Exception ex) 
		{}
		
		try 
		{
			RecordStore crash = RecordStore.openRecordStore(CRASH_FLAG,true);
			crash.closeRecordStore();
		}
		catch (Exception eex) {}
		
		return false;
	}
	
	
	static final void clearCrashFlag()
	{
		try 
		{
			RecordStore.deleteRecordStore(CRASH_FLAG);
		}
		catch (Exception ex) 
		{
			
		}
	}
	
	/**
	 * Removes every record store of the suite, including the File List and the crash flag.
	 */
	static public final void deleteAll()
	{
		// Delete every store file, including index and chunks
		String[] files = javax.microedition.rms.RecordStore.listRecordStores();
		if (files == null)   return;
		
		for (int i=0; i<files.length; i++)  
		{
			try 
			{ 
				javax.microedition.rms.RecordStore.deleteRecordStore(files[i]);
			} 
			catch (Exception ex) {} 
		}
	}
	
	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
}
