/*
 * Abstract random-access byte reader. create picks a concrete source from the name. Subclasses
 * supply positioning, bulk reads and single-byte forward and backward reads, and readInt,
 * readShort, readBoolean and readTextLine are built on those. length is the total byte count that
 * atEnd compares position against.
 */
package unnamed;

public abstract class ByteSource
{
	public int length;
	public String name;
	protected byte[] scratch = new byte[4];

	protected ByteSource(String n)
	{
		name = n;
	}

	/**
	 * The checks run in a fixed order: resource path, Palm database, then TCR name. The first
	 * check that accepts the name decides the type, and any other name is opened as a plain file.
	 */
	public static final ByteSource create(String name)
	{
		ByteSource src;
		if (ResourceStreams.isResourcePath(name))
		{
			src = ResourceStreams.openResource(name);
		}
		else
		{
			if (PalmDatabaseFile.handles(name))
			{
				src = PalmDatabaseFile.open(name);
			}
			else
			{
				if (CompressedSource.isTcrName(name))
				{
					src = CompressedSource.open(name);
				}
				else
				{
					src = FileBuffer.open(name);
				}
			}
		}

		return src;
	}


	public boolean needsIndex()
	{
		return false;
	}

	public void flush()
	{
	}

	/**
	 * Drops the first 13 characters of a resource path. If the last dot lies after the last
	 * backslash, it is replaced with an underscore, and ".idx" is appended: "C:\b\a.txt" gives
	 * "C:\b\a_txt.idx" and "notes" gives "notes.idx".
	 */
	public static final String indexPath(String path)
	{
		if (ResourceStreams.isResourcePath(path))
		{
			path = path.substring(13);
		}

		int i = path.lastIndexOf('.');
		if (i > path.lastIndexOf('\\'))
		{
			path = path.substring(0, i) + "_" + path.substring(i + 1);
		}
		return path + ".idx";
	}

	public abstract void close();

	public abstract int position();

	public abstract void seek(int i);

	public int getProgress()
	{
		return -1;
	}

	public void cancel()
	{
	}

	public abstract int readBytes(byte[] buf, int offset, int count);

	public abstract boolean readByteInto(byte[] buf, int offset);

	public abstract boolean readPrevious(byte[] buf, int offset);

	public final int readInt()
	{
		// Little-endian. The scratch bytes are zeroed first, so a short read leaves zeros in the
		// missing high bytes; bytes 01 02 00 00 give 513.
		scratch[0] = 0;
		scratch[1] = 0;
		scratch[2] = 0;
		scratch[3] = 0;
		readBytes(scratch, 0, 4);
		return (scratch[0] & 0xff) + ((scratch[1] & 0xff) << 8) + ((scratch[2] & 0xff) << 16) + ((scratch[3] & 0xff) << 24);
	}

	public final int readShort()
	{
		scratch[0] = 0;
		scratch[1] = 0;
		readBytes(scratch, 0, 2);
		return (scratch[0] & 0xff) + ((scratch[1] & 0xff) << 8);
	}

	public final boolean readBoolean()
	{
		return readByte() != 0;
	}

	public abstract byte readByte();

	/**
	 * The base class cannot write: each write method throws a new Exception through rethrow, so no
	 * throws clause is needed.
	 */
	public int writeBytes(byte[] buf, int offset, int maxLen)
	{
		try
		{
			throw new Exception();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public void writeInt(int value)
	{
		try
		{
			throw new Exception();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public void writeBoolean(boolean flag)
	{
		try
		{
			throw new Exception();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public void writeByte(byte val)
	{
		try
		{
			throw new Exception();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public void writeString(String str)
	{
		try
		{
			throw new Exception();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}


	public final boolean atEnd()
	{
		return position() > length - 1;
	}

	public final String readTextLine()
	{
		// Reads one byte at a time into a 255-byte buffer without counting '\n' bytes. It stops
		// after a '\r', at end of data or at 255 bytes, then drops a trailing '\r'. So "ab\r\n"
		// yields "ab", and the next call skips the '\n'.
		byte[] buf = new byte[255];
		int cnt = 0;

		do {
			readBytes(buf, cnt, 1);
			if (buf[cnt] != '\n') {
				cnt++;
			}

		} while ( !atEnd() && cnt != 255 && (cnt == 0 || buf[cnt - 1] != '\r') );

		if (cnt > 0 && buf[cnt - 1] == '\r')
		{
			cnt--;
		}

		return new String(buf, 0, cnt);

	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
