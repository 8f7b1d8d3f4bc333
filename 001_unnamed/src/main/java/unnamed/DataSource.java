/*
 * Gives the program one interface for reading bytes by position from named sources, whatever their
 * storage. open() chooses a subclass by testing the name, and the subclasses supply seeking, block
 * reads and single-byte reads. On top of readBytes this class builds little-endian int and short
 * readers, which share one scratch buffer. The write methods throw unless a subclass overrides
 * them, and atEnd() compares position() against the size field that each subclass sets.
 */
package unnamed;

public abstract class DataSource
{
	/**
	 * Total readable length in bytes, set by the subclass; atEnd() and PartialDataSource's bounds
	 * checks depend on it.
	 */
	public int size;
	public String name;
	
	/**
	 * Four-byte buffer shared by readIntLE and readShortLE, so concurrent calls on one instance
	 * would overwrite each other's bytes.
	 */
	protected byte scratch[];
	
	protected DataSource(String name)
	{
		scratch=new byte[4];
		this.name=name;
	}
	
	/**
	 * The tests run in a fixed order and the first match wins, so a name that passes more than one
	 * check goes to the earliest; a name that passes none is opened as a plain RecordStoreFile.
	 */
	public static final DataSource open(String name) throws Exception
	{
		DataSource source;
		
		if (JarSource.isJarPath(name)) { source=JarSource.openJar(name); return source; }
		if (ZipArchive.isZipPath(name)) { source=ZipArchive.openMember(name); return source; }
		if (PalmDatabaseFile.isPalmDatabaseName(name)) { source=PalmDatabaseFile.openPalmDatabase(name); return source; }
		if (CompressedSource.isCompressedName(name)) { source=CompressedSource.openCompressed(name); return source; }

		source=RecordStoreFile.openFile(name);
		return source;
	}
	
	// true when the companion index is missing or invalid, so sync() has to build it
	public boolean needsIndex() { return false; }
	public void sync() { }
	
	/**
	 * Zip paths have commas, dots and slashes turned into underscores and lose their first 8
	 * characters; jar paths lose their first 13. A dot after the last backslash becomes an
	 * underscore, only the last 28 characters are kept and ".idx" is appended, so the result is at
	 * most 32 characters. For example, "books\a.txt" becomes "books\a_txt.idx".
	 */
	public static final String toIndexName(String name)
	{
		if (ZipArchive.isZipPath(name)) name=name.replace(',','_').replace('.','_').replace('/','_').substring(8);
		if (JarSource.isJarPath(name)) name=name.substring(13);
		int i1=name.lastIndexOf('.');
		if (i1>name.lastIndexOf('\\')) name=name.substring(0,i1)+"_"+name.substring(i1+1);
		int length=name.length();
		if (length>28) name=name.substring(length-28);
		return name+".idx";
	}
	
	public abstract void close();
	public abstract int position();
	public abstract void seek(int pos);
	
	public int getProgress() { return -1; }
	public void cancel() { }
	
	public abstract int readBytes(byte[] buffer,int offset,int length);
	public abstract boolean readForward(byte[] buffer,int offset);
	public abstract boolean readBackward(byte[] buffer,int offset);
	
	/**
	 * The bytes are cleared first, so a short read leaves the missing high bytes as zero;
	 * readBytes' count is ignored. For example, bytes 01 02 00 00 give 513.
	 */
	public final int readIntLE()
	{
		scratch[0]=0; scratch[1]=0; scratch[2]=0; scratch[3]=0;
		readBytes(scratch,0,4);
		return (scratch[0]&0xFF)+((scratch[1]&0xFF)<<8)+((scratch[2]&0xFF)<<16)+((scratch[3]&0xFF)<<24);
	}
	
	public final int readShortLE()
	{
		scratch[0]=0; scratch[1]=0;
		readBytes(scratch,0,2);
		return (scratch[0]&0xFF)+((scratch[1]&0xFF)<<8);
	}
	
	public final boolean readBoolean() { return this.readByte()!=0; }
	public abstract byte readByte();
	
	// writing is not supported unless a subclass overrides these
	
	public int write(byte[] buffer,int offset,int length) throws Exception { throw new Exception(); }
	public void writeIntLE(int value) throws Exception { throw new Exception(); }
	public void writeBoolean(boolean b) throws Exception { throw new Exception(); }
	public void writeByte(byte b) throws Exception { throw new Exception(); }
	public void writeString(String s) throws Exception { throw new Exception(); }
	
	/**
	 * True once position() reaches size; with size 0 this holds from the start.
	 */
	public final boolean atEnd()
	{
		return (position()>size-1);
	}
}
