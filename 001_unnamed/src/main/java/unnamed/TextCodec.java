/*
 * Converts between stored bytes, display strings and URL text, using code-page tables loaded from
 * res/cp.bin. Every table is static and filled by the constructor, so decode, foldToUpper and
 * urlEncode read empty tables until an instance has been created. Bytes 128..255 map through a
 * lowercase/uppercase pair of char tables, optionally after one of four byte remap tables and a
 * transliteration table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TextCodec
{
	private static char charTables[][] = new char[2][128]; // 0=lowercase 1=uppercase
	
	public static byte altTables[][] = new byte[4][128];
	public static byte swapTable[] = new byte[128];
	
	private static String safeChars="*$!@._',()'-";
	
	/**
	 * Reads, in order, two 256-byte char tables, four 128-byte remap tables and one 128-byte swap
	 * table, 1152 bytes in all; readFully throws if the resource is shorter.
	 */
	TextCodec() throws IOException
	{
		DataInputStream fis=new DataInputStream(this.getClass().getResourceAsStream("res/cp.bin"));
		byte buffer[]=new byte[256];
		
		for (int t=0;t<2;t++)
		{
			fis.readFully(buffer,0,256);
			int pos=0;
			for (int k=0;k<128;k++)
			{
				// Each char is built from two little-endian bytes, so 0x10 0x04 gives 0x0410.
				charTables[t][k]=(char)((buffer[pos]&0xFF)+((buffer[pos+1]&0xFF)<<8));
				pos+=2;
			}
		}
		
		for (int k=0;k<4;k++)
		{
			fis.readFully(altTables[k],0,128);
		}
		
		fis.readFully(swapTable,0,128);
		
		fis.close();
		fis=null;
	}
	
	/**
	 * Bytes 0..127 pass through, with control chars and space becoming ' ' and letters upper-cased
	 * when upperCase is nonzero; higher bytes are first remapped through altTable (1-based, 0 means
	 * none) and, with transliterate, swapTable, then looked up in the chosen char table.
	 */
	public final String decode(int upperCase,boolean transliterate,byte altTable,byte buffer[],int start,int count,boolean reverse)
	{
		StringBuffer output=new StringBuffer(count);
		
		int pos=0;
		int end=start+count;
		
		byte sourceTable[]=null;
		int c;
		
		if (altTable>0) sourceTable=altTables[altTable-1];
		
		char targetTable[]=charTables[upperCase];
		
		// The loop uses != end, so a count of 0 gives an empty string.
		for (int k=start;k!=end;k++)
		{
			c=buffer[k]&0xFF;
			// The remap table is applied first; the swap table then sees only values that are
			// still 128 or more.
			if ((altTable>0)&&(c>=128)) c=sourceTable[c-128]&0xFF;
			if (transliterate&&c>=128) c=swapTable[c-128]&0xFF;
			
			if (c<=127)
			{
				if (c<=32) output.append(' ');
				   else
				{
				  if (upperCase!=0)
				  {
				    if (c>='a'&&c<='z') c-=32;
				  }

				  output.append((char)c);
				}
			} else output.append(targetTable[c-128]);
			
			pos++;
		}
		
		// Reversal comes after mapping, so it reverses chars, not bytes.
		if (reverse) output.reverse();
		return output.toString();
	}
	
	/**
	 * String.toUpperCase runs first. Then each char above 128 that appears in the lowercase table
	 * is replaced by the char at the same index in the uppercase table; the scan does not stop
	 * early, so the last match wins.
	 */
	public final String foldToUpper(String s)
	{
		int c;
		StringBuffer output=new StringBuffer(s.toUpperCase());
		int len=s.length();
		
		for (int k=0;k<len;k++)
		{
			c=output.charAt(k);
			if (c>128)
			{
				for (int p=0;p<128;p++)
				{
					if (c==charTables[0][p]) output.setCharAt(k,charTables[1][p]);
				}
			}
		}
		
		return output.toString();
	}
	
	public static final String urlEncode(String input)
	{
		int len=input.length();
		char c;
		// Letters, digits and safeChars are kept, a space becomes '+' and '%' becomes "%%". Any
		// other char is written as '%' plus lowercase hex, so '/' gives "%2f" and char 10 gives
		// "%0a".
		StringBuffer output=new StringBuffer(len);
		
		for (int k=0;k<len;k++)
		{
			c=input.charAt(k);
			if ((c>='A'&&c<='Z')||(c>='a'&&c<='z')||(c>='0'&&c<='9')||(safeChars.indexOf(c)>-1)) output.append(c);
			   else
			      if (c==' ') output.append('+');
			         else
			            if (c=='%') output.append("%%");
			               else
					            {
					               output.append('%');				                
					               int b=c;
					               // A char of 128 or more is encoded as 128 plus its index in the
					               // lowercase table; a char not found there becomes a space,
					               // giving "%20".
					               if (b>=128)
					               {
					            	  boolean found=false;
					            	  for (int p=0;p<128;p++)
					            	  {
					            		if (charTables[0][p]==b)
					            		{
					            			found=true;
					            			b=128+p;
					            			break;
					            		}
					            	  }
					            	  if (!found) b=' ';
					               }
					               
					               if (b<16) output.append('0');
					               output.append(Integer.toHexString(b));
					            }
			}
		
		return output.toString();
	}
}
