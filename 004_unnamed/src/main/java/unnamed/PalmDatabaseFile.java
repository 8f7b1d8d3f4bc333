/*
 * Reads a Palm DOC book as a WindowBuffer. The constructor checks the database header and the
 * first record; refill then loads one text block into the shared window, expanding PalmDoc
 * compression when record 0 asks for it. open wraps FileBuffer.open and replaces any file that
 * fails the checks with a bundled error text, so callers always get a readable source. Every
 * multi-byte value read passes through swap, which reverses its bytes.
 */
package unnamed;

/**
 * Palm DOC book (.pdb/.prc): record 0 holds the header, text block n lives in record n+1, stored
 * plain or compressed.
 */
public class PalmDatabaseFile extends WindowBuffer
{
	private ByteSource source;

	private static final int TYPE_TEXT=0x54455874 /*TEXt*/ ,
				             CREATOR_HSIB=0x68734942 /*hsIB*/ ,
				             CREATOR_TLDC=0x546C4463 /*TlDc*/ ,
				             CREATOR_READ=0x52454164 /*REAd*/ ;

	private static final short FORMAT_PLAIN=1;
	private static final short FORMAT_COMPRESSED=2;
	private static final int LENGTH_BITS=3;

	private int recordOffsets[];
	private boolean compressed;
	private int blockSize;

	private PalmDatabaseFile(ByteSource file) throws Exception
	{
		super(file.name,false);
		source=file;
		// Offset 60 holds the type and then the creator; the two ints after them are skipped to
		// reach the record count.
		file.seek(60);
		int type=swap(file.readInt());
		int creator=swap(file.readInt());

		file.readInt();
		file.readInt();

		// Shifting the short into the top half and reversing all four bytes swaps its two bytes: a
		// read of 0x0201 becomes 0x0102.
		int records=swap(file.readShort()<<16);

		// Only TEXt books from the three listed creators, with 1 to 1000 records, are accepted.
		if (!((type==TYPE_TEXT)&&(creator==CREATOR_HSIB||creator==CREATOR_TLDC||creator==CREATOR_READ)&&(records<=1000)&&(records!=0))) throw new Exception();
		recordOffsets=new int[records];
		for (int k=0;k<records;k++)
		{
			// Each 8-byte record entry starts with the record's file offset; the second int is
			// skipped.
			recordOffsets[k]=swap(file.readInt());
			file.readInt();
		}

		file.seek(recordOffsets[0]);
		// Record 0 holds the format, a skipped short, the text length, another skipped short and
		// the block size.
		int format=swap(file.readShort()<<16);
		file.readShort();
		length=swap(file.readInt());
		file.readShort();
		blockSize=swap(file.readShort()<<16);

		if ((!(format==FORMAT_PLAIN||format==FORMAT_COMPRESSED))||(blockSize<1||blockSize>16000)||(length<1||length>10000000)) throw new Exception();
		compressed=(format==FORMAT_COMPRESSED);

		Resources.collectGarbageIfLow();
		// One window of blockSize bytes is reused for every block.
		window=new byte[blockSize];
	}

	private static int swap(int value)
	{
		// Reverses the four bytes: 0x11223344 becomes 0x44332211.
		return (value&0xFF)<<24|(value&0xFF00)<<8|(value>>8)&0xFF00|(value>>24)&0xFF;
	}

	public static final boolean handles(String name)
	{
		name=name.toUpperCase();
		return name.endsWith(".PDB")||name.endsWith(".PRC");
	}

	public static final ByteSource open(String name)
	{
		ByteSource input=FileBuffer.open(name);
		PalmDatabaseFile result;

		try
		{
			result=new PalmDatabaseFile(input);
		} catch (Exception e) { input.close(); return ByteSource.create("resource:res/badformat.txt"); }

		return result;
	}

	public final void close()
	{
		source.close();
	}

	protected final boolean refill()
	{
		// With blockSize 4096, position 10000 is in block 2. The window starts at 8192 and the
		// data sits in record 3, because record 0 is the header.
		int blockIndex=position/blockSize;
		windowStart=blockIndex*blockSize;
		blockIndex++;

		// The last block may be shorter: the window holds what remains of length, capped at
		// blockSize.
		windowLength=length-windowStart;
		if (windowLength>blockSize) windowLength=blockSize;

		int rs;
		// A record's size is the gap to the next record's offset; the last record runs to the end
		// of the file.
		if (blockIndex==recordOffsets.length-1) rs=source.length-recordOffsets[blockIndex]; else rs=recordOffsets[blockIndex+1]-recordOffsets[blockIndex];
		if (rs>16000||rs<1) return false;

		byte record[];
		int m=rs;
		if (compressed)
		{
			Resources.collectGarbageIfLow();
			record=new byte[rs];
		} else
		{
			// Plain records are read straight into the window, windowLength bytes.
			m=windowLength;
			record=window;
		}

		try
		{
			source.seek(recordOffsets[blockIndex]);
			source.readBytes(record,0,m);
		} catch (Exception e) { return false; }

		if (compressed)
		{
			// expand the compressed record into the window
			try
			{
				int t,r;
				int in=0;
				int out=0;

				while(in<m)
				{
					t=record[in++]&0xFF;
					// PalmDoc codes: 1–8 copy that many literal bytes; 0 and 9–127 stand for
					// themselves; 192–255 give a space followed by the byte with its top bit
					// cleared; 128–191 start a two-byte back-reference.
					if (t>0&&t<9)
					{
						System.arraycopy(record,in,window,out,t);
						in+=t;
						out+=t;
					} else if (t<128)
					{
						window[out++]=(byte)t;
					} else if (t>=192)
					{
						window[out++]=32;
						window[out++]=(byte)(t^0x80);
					} else
					{
						r=(t<<8)|(record[in++]&0xFF);
						// For r = 0x801A, the distance is 0x001A >> 3 = 3 and the count is (0x1A &
						// 7) + 3 = 5. Copying byte by byte lets the copy overlap bytes it has just
						// written.
						int dist=(r&0x3FFF)>>LENGTH_BITS;
						int count=((r&((1<<LENGTH_BITS)-1))+3);
						while ((count--)>0) { window[out]=window[out-dist]; out++; }
					}
				}
			} catch (Exception e) { }
		}

		// The result is true even when expansion stopped early on an exception.
		return true;
	}
}
