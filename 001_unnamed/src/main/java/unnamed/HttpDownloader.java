package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpDownloader
{
	private static int blockSize;
	
	public static boolean aborted;
	public static int status;
	
	private static final String SEPARATOR="-------------------------\r\n\r\n";
	private static final String NEWLINE="\r\n";
	
	public static final int STATUS_OK=0, STATUS_NO_SPACE=1, STATUS_FAILED=2;
	
	/**
	 * Removes every "&nbsp;" in place by shifting the tail left six bytes and shrinking size; pos
	 * is not advanced after a removal, so back-to-back entities are caught. The last eight bytes
	 * are never scanned.
	 */
	private static int stripNbsp(byte[] buffer,int size) {
		int pos=0; while(pos<size-8) { if (buffer[pos]=='&'&&buffer[pos+1]=='n'&&buffer[pos+2]=='b'&&buffer[pos+3]=='s'&&buffer[pos+4]=='p'&&buffer[pos+5]==';') { size-=6; System.arraycopy(buffer,pos+6,buffer,pos,size-pos); continue; } pos++; } // strip nbsp;
		return size;
	}
	
	/**
	 * Streams url into output. With raw set the bytes are stored; otherwise tags are dropped, a
	 * header is written and a resume link is appended on abort or low memory. A nonzero status on
	 * exit deletes the output file.
	 */
	public static final void download(String url,DataSource output,boolean raw)
	{
		boolean noSpace;
		int offset,done,length,separatorPos;
		HttpConnection connection;
		DataInputStream dis;
		
		length=0;
		done=0;
		offset=0;
		separatorPos=0;
		noSpace=false;
		connection=null;
		dis=null;
		
		// On devices reporting more than 300000 bytes of heap the block is 4096 bytes, else 512.
		if ((Runtime.getRuntime().totalMemory()>300000)) blockSize=4096; else blockSize=512;
		
		status=STATUS_OK;
		aborted=false;
		
		UiHelper.showMessage(UiHelper.strings[102]);
		UiHelper.sleepMs(500);
		
		if (!url.toUpperCase().startsWith("HTTP://")&&!url.toUpperCase().startsWith("HTTPS://"))
		{
			url="http://".concat(url);
		}
		
	    offset=0;
	    // A trailing "!n" gives a byte offset to resume from, e.g. "host/a.html!2048" fetches from
	    // byte 2048 and strips the suffix; an unparsable number leaves offset at 0.
	    int ix=url.lastIndexOf('!');
	    if (ix>=1&&ix<=url.length()-1) {
	        try {  offset=Integer.valueOf(url.substring(ix+1,url.length())); } catch (Exception e) { }
	        url=url.substring(0,ix);		    
	    }		
		
	    if (raw) offset=0;
		
		try
		{
			if (!raw) output.writeString(UiHelper.strings[71]+url+"!"+offset+NEWLINE+NEWLINE);
			// Follows at most five redirects; the loop ends once a non-redirect reply arrives or
			// the budget is spent.
			int redirections=5;
			do {
				UiHelper.gcIfLowMemory();
				connection=(HttpConnection)Connector.open(url);
				if (offset>0) connection.setRequestProperty("Range","bytes="+offset+"-"); 
			    connection.setRequestProperty("Connection", "Close");				
				dis=connection.openDataInputStream();
				redirections--;
				int response=connection.getResponseCode();
				if ((response==HttpConnection.HTTP_MOVED_PERM||response==HttpConnection.HTTP_MOVED_TEMP||response==HttpConnection.HTTP_TEMP_REDIRECT)&&redirections>=0)
				{
					url=connection.getHeaderField("Location");
					dis.close();
					connection.close();
					dis=null;
					connection=null;
				} else redirections=0;
			} while (redirections!=0);
			    
		        // When the server honours the Range request, "bytes 2048-..." sets done to 2048 so
		        // skipped bytes are not counted again; if it ignores it, done stays 0 and bytes
		        // below offset are discarded in the loop.
		        if (offset>0) {
		          String contentRange = connection.getHeaderField("Content-Range");
		          if (contentRange != null) {
		            try { done = Integer.parseInt(contentRange.substring(6,contentRange.indexOf("-"))); } catch (Exception e) {};
		          }
		        }
			
			length=(int)connection.getLength();
			// A ranged answer's length counts only the bytes from done on.
			if (length>0) length+=done;
			boolean known=true;
			// Unknown length uses 100000 only as a scale for the progress bar, which then cycles
			// and is shown negative.
			if (length<=0)
			{
				known=false;
				length=100000;
			} else
			{
				TextPager.totalKb=(length+1023)/1024;
				if (raw) 
				{
					long free=RecordStoreFile.probeFreeSpace();
					noSpace=free<5000+length;
					if (noSpace) throw new Exception("");
				}
			}
			
			if (!raw)
			{
			  if (known) output.writeString(UiHelper.strings[72]+length+UiHelper.strings[73]+NEWLINE+NEWLINE);
			  if (offset>0) output.writeString(UiHelper.strings[100]+offset+NEWLINE+NEWLINE);
			  
			  // Remembered so the header can be overwritten with a status message after the
			  // download ends.
			  separatorPos=output.position();
			  output.writeString(SEPARATOR);
			}
			
			byte buffer1[]=new byte[blockSize];
			byte buffer2[]=new byte[blockSize*2];
			
			boolean inTag=false;
			int count,toRead,r;
			count=0; toRead=0;
			do
			{
				// Read size is the remaining bytes capped at one block; with unknown length it is
				// whatever is available, at least 1 so read blocks instead of spinning.
				toRead=length-done;
				if (known)
				{
				  if (toRead>blockSize) toRead=blockSize;
				} else
				{
					toRead=dis.available();
					if (toRead<1) toRead=1;
					if (toRead>blockSize) toRead=blockSize;
				}
				
				// Fewer than 5000 free bytes beside the room for the pending output (up to two
				// blocks) stops the download; the pending output is written first.
				long free=RecordStoreFile.probeFreeSpace();
				noSpace=(free<5000+blockSize*2);
				
				// Flushes pending output before bailing out, so the resume point lies near what
				// was actually saved.
				if (noSpace||aborted)
				{
					if (!raw) count=stripNbsp(buffer2,count);
					if (count>0) output.write(buffer2,0,count);
					throw new Exception("");
				}
				
				r=dis.read(buffer1,0,toRead);
				
				if (r>0)
				{
				  for (int k=0;k<r;k++)
				  {
				    if ((done+k)>=offset)  {
					  if (!raw)
					  {
						// Text between '<' and '>' is dropped and each '>' becomes a space,
						// turning markup into plain words.
						if (buffer1[k]=='<') inTag=true;
						if (buffer1[k]!='>'&&inTag==false) buffer2[count++]=buffer1[k];
						if (buffer1[k]=='>') { inTag=false; buffer2[count++]=' '; }
                      } else	buffer2[count++]=buffer1[k];
						
					  // The last ten bytes are held back and carried to the front so an "&nbsp;"
					  // split across flushes is still stripped.
					  if (count>=blockSize*2-10) {				
					    if (!raw) count=stripNbsp(buffer2,count);
					    if (count>10)
					    {
						  output.write(buffer2,0,count-10);
						  System.arraycopy(buffer2,count-10,buffer2,0,10);
						  count=10;
					    }
					  }
					} 
				}
				  
				  done+=r;
				}
				
				TextPager.skipping=done<offset;
				TextPager.loadedKb=done/1024;
				if (known) TextPager.progress=(done*UiHelper.PROGRESS_RANGE)/length; else TextPager.progress=-((done%length)*UiHelper.PROGRESS_RANGE)/length;
				
				Thread.yield();
			} while (r>0);
			
			if (count>0)
			{
			  if (!raw) count=stripNbsp(buffer2,count);	
			  if (count>0) output.write(buffer2,0,count);
			}
			
		} catch (Exception e)
		{
			try
			{
				if (!raw)
				{
					output.writeString(SEPARATOR);
					if (noSpace||aborted)
					{
						if (noSpace) output.writeString(UiHelper.strings[74]); else output.writeString(UiHelper.strings[78]);
						output.writeString(NEWLINE);
						output.writeString(UiHelper.strings[75]);
						output.writeString(NEWLINE);
						output.writeString(SEPARATOR);
						// The resume link backs up 128 bytes, but never before the requested
						// offset or zero, so the gap is re-fetched.
						int restartPosition=done-128;
						if (restartPosition<offset) restartPosition=offset;
						if (restartPosition<0) restartPosition=0;
						output.writeString(url+"!"+restartPosition);
						output.writeString(NEWLINE);
					} else 
					{
						output.writeString(UiHelper.strings[76]);
					}
					
					if (separatorPos!=0)
					{
						output.seek(separatorPos);
						output.writeString(UiHelper.strings[77]+NEWLINE+NEWLINE);
					}
				} else
				{
				  if (noSpace) status=STATUS_NO_SPACE;
				     else status=STATUS_FAILED;
				}
				
			} catch (Exception e2) { }
		} finally
		{
			try
			{
				if (dis!=null) dis.close();
				if (connection!=null) connection.close();
			} catch (Exception e) { }
			
			try
			{
				if (output!=null) output.close();
				// Any failure removes the partial file.
				if (status!=STATUS_OK) RecordStoreFile.delete(output.name,false);
				output=null;
			} catch (Exception e) { }
		}
	}
}
