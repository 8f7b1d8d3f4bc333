/*
 * Serves the text held in a Palm database file as a flat, seekable byte stream. The constructor
 * reads the header from the wrapped source, checks its type, creator and record count, loads the
 * record offset table and reads record 0 for the format, text size and block size. From then on,
 * refill() loads the block that holds the current position into the inherited window, decoding it
 * if the records are compressed; block k lives in record k+1. If the header is rejected,
 * openPalmDatabase returns a bundled resource instead.
 */
package unnamed;

public class PalmDatabaseFile extends BlockReader
{
	private DataSource source;
	
	private static final int TYPE_TEXT=0x54455874 /*TEXt*/ ,
				             CREATOR_HSIB=0x68734942 /*hsIB*/ ,
				             CREATOR_TEALDOC=0x546C4463 /*TlDc*/ ,
				             CREATOR_READ=0x52454164 /*REAd*/ ;
	
	private static final short FORMAT_PLAIN=1;
	private static final short FORMAT_COMPRESSED=2;
	private static final int LENGTH_BITS=3;
	private static final int LENGTH_MASK=7;
	
	private int recordOffsets[];
	private boolean compressed;
	private int blockSize;
	
	/**
	 * Reads big-endian header fields from offset 60: type, creator, two skipped ints, then the
	 * record count. Any value outside the accepted set throws before memory is allocated.
	 */
	private PalmDatabaseFile(DataSource file) throws Exception
	{
		super(file.name,false);
		source=file;
		file.seek(60);
		try
		{
		  int type=UiHelper.swapEndian(file.readIntLE());
		  int creator=UiHelper.swapEndian(file.readIntLE());
		  
		  file.readIntLE();
		  file.readIntLE();
		  
		  // The 16-bit value is shifted into the upper half before swapEndian, so that its byte
		  // order is handled the same way as the int fields.
		  int records=UiHelper.swapEndian(file.readShortLE()<<16);
		  
		  if (!((type==TYPE_TEXT)&&(creator==CREATOR_HSIB||creator==CREATOR_TEALDOC||creator==CREATOR_READ)&&(records<=1000)&&(records!=0))) throw new Exception();
		  recordOffsets=new int[records];
		  // Each table entry is 8 bytes; only the first int, the record's file offset, is kept.
		  for (int k=0;k<records;k++)
		  {
			recordOffsets[k]=UiHelper.swapEndian(file.readIntLE());
			file.readIntLE();
		  }
		  
		  // Record 0 is a header laid out as format (2 bytes), 2 skipped, text size (4), 2
		  // skipped, then block size (2).
		  file.seek(recordOffsets[0]);
		  int format=UiHelper.swapEndian(file.readShortLE()<<16);
		  file.readShortLE();
		  size=UiHelper.swapEndian(file.readIntLE());
		  file.readShortLE();
		  blockSize=UiHelper.swapEndian(file.readShortLE()<<16);
		  
		  // Limits: format 1 or 2, block size from 1 to 16000 and text size from 1 to 10,000,000;
		  // anything else rejects the file.
		  if ((!(format==FORMAT_PLAIN||format==FORMAT_COMPRESSED))||(blockSize<1||blockSize>16000)||(size<1||size>10000000)) throw new Exception();
		  compressed=(format==FORMAT_COMPRESSED);
		  
		  UiHelper.gcIfLowMemory();		  
		  window=new byte[blockSize];
		} catch (Exception e) { throw e; }
	}
	
	public static final boolean isPalmDatabaseName(String name)
	{
		name=name.toUpperCase();
		return name.endsWith(".PDB")||name.endsWith(".PRC");
	}
	
	/**
	 * If the constructor throws, the opened input is closed and the badformat resource is returned
	 * in its place, so callers always get a DataSource.
	 */
	public static final DataSource openPalmDatabase(String name) throws Exception
	{
		DataSource input=RecordStoreFile.openFile(name);
		PalmDatabaseFile result;
		
		try
		{
			result=new PalmDatabaseFile(input);
		} catch (Exception e) { input.close(); input=DataSource.open("resource:res/badformat.txt"); return input; }
		
		return result;
	}
	
	public final void close()
	{
		source.close();
	}
	
	/**
	 * For example, with blockSize 4096 and position 10000, block 2 is chosen, windowStart becomes
	 * 8192 and record 3 is read. windowLength is cut to the text remaining after windowStart.
	 */
	protected final boolean refill()
	{
		int blockIndex=position/blockSize;
		int blockStart=blockIndex*blockSize;
		blockIndex++; // skip first sector!
		windowStart=blockStart;
		
		windowLength=size-windowStart;
		if (windowLength>blockSize) windowLength=blockSize;
	
		int rs;
		// A record's length is the gap to the next offset; the last record runs to the end of the
		// source file.
		if (blockIndex==recordOffsets.length-1) rs=source.size-recordOffsets[blockIndex]; else rs=recordOffsets[blockIndex+1]-recordOffsets[blockIndex];
		// Records longer than 16000 bytes or empty make refill return false.
		if (!(rs>16000||rs<1))
		{		
			byte record[];
			int m=rs;
			if (compressed)
			{
			  UiHelper.gcIfLowMemory();
			  record=new byte[rs];
			} else
			{
				// Plain records are read straight into window, and only windowLength bytes are
				// read.
				m=windowLength;
				record=window;
			}
			
			try
			{
				source.seek(recordOffsets[blockIndex]);			
				source.readBytes(record,0,m);
			} catch (Exception e) { return false; }
		
			if (!compressed) { } else
			{		
				// expand the compressed record into block
				try {
				int t,r;
				int source=0;
				int target=0;
				
				// Each tag byte t means: 1..8 copies t literal bytes; 0 or 9..127 is itself a
				// literal; 192 and up is a space followed by t^0x80; 128..191 with the next byte
				// is a back-reference.
				while(source<m)
				{
					t=record[source++]&0xFF;
					if (t>0&&t<9) {
					   System.arraycopy(record,source,window,target,t);
					   source+=t;
					   target+=t;
					} else
					{
						if (t<128)
						{
							window[target++]=(byte)t;
						} else
						{
							if (t>=192)
							{
								window[target++]=32;
								window[target++]=(byte)(t^0x80);
							} else
							{
								r=(t<<8)|(record[source++]&0xFF);
								// The distance is bits 3..13 of the pair and the length is the low
								// 3 bits plus 3, giving 3 to 10. For example, 0x80 0x1A gives
								// distance 3 and count 5.
								int dist=(r&0x3FFF)>>LENGTH_BITS;
								int count=((r&LENGTH_MASK)+3);
								// The copy goes one byte at a time so that it can overlap itself,
								// repeating a short run when the distance is less than the count.
								while ((count--)>0) { window[target]=window[target-dist]; target++; }
							}
						}
					}
				}
				} catch (Exception e) { }
				record=null;
			}
			
			return true;
		}
		
		return false;
	}
}
