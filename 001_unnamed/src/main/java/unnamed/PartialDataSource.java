/*
 * Exposes a fixed range of another DataSource as a source of its own, starting at offset and
 * running for length bytes. Positions are relative to offset, reads are limited to the range, and
 * close() closes the underlying source.
 */
package unnamed;

public class PartialDataSource extends DataSource
{
	private DataSource base;
	private int offset,length;
	
	/**
	 * A range that runs past base.size closes base and throws. On success, base is seeked to
	 * offset so that position() starts at 0.
	 */
	private PartialDataSource(DataSource base,int offset,int length) throws Exception
	{
		super("partialfile:"+base.name);
		if (offset+length>base.size)
		{
			base.close();
			throw new Exception();
		}
		this.base=base;
		this.offset=offset;
		this.length=length;
		this.size=length;
		base.seek(offset);
	}
	
	public static final PartialDataSource slice(DataSource base,int offset,int length) throws Exception
	{
		return new PartialDataSource(base,offset,length);
	}
	
	public final void close()
	{
		base.close();
		base=null;
	}
	
	public final int position()
	{
		return base.position()-offset;
	}
	
	/**
	 * For example, with size 100 and position 90, a request for 20 bytes is cut to 10.
	 */
	private final int clampLength(int length)
	{
		int remaining=size-this.position();
		if (length>remaining) length=remaining;
		return length;
	}
	
	public final int readBytes(byte[] buffer,int offset,int length)
	{
		length=this.clampLength(length);
		return base.readBytes(buffer,offset,length);
	}
	
	public final boolean readForward(byte[] buffer,int offset)
	{
		if ((size-position())>0) { return base.readForward(buffer,offset); } else return false;
	}
	
	public final boolean readBackward(byte[] buffer,int offset)
	{
		if (position()>0) { return base.readBackward(buffer,offset); } else return false;
	}
	
	public final byte readByte()
	{
		if ((size-position())>0) { return base.readByte(); } else return 0;
	}

	/**
	 * Positions are clamped to 0..size before the offset is added.
	 */
	public final void seek(int pos)
	{
		if (pos>size) pos=size;
		if (pos<0) pos=0;
		base.seek(offset+pos);
	}
}
