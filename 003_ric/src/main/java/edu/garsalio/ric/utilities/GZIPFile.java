package edu.garsalio.ric.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

//purpose: Provides utility methods for GZIP files.
public class GZIPFile
{
	//note: these extensions should be in all lowercase and the preferred
	//extension should be in the array somewhere:
	public static final String[] COMMON_EXTENSIONS={".gz",".gzip",".z","-gz","-z","_z"};
	public static final String PREFERRED_EXTENSION=".gz";

	public static boolean usesGZIPFileExtension(File file)
	{
		if(file==null){return false;}
		else{return usesGZIPFileExtension(file.getName());}
	}
	/**
	 * name must not be null. The match ignores case, so "SCAN.GZ" counts.
	 */
	public static boolean usesGZIPFileExtension(String name)
	{
		for(int ctr=0;ctr<COMMON_EXTENSIONS.length;ctr++)
		{
			if(name.toLowerCase().endsWith(COMMON_EXTENSIONS[ctr])){return true;}
		}
		return false;
	}
	/**
	 * Returns false for null, missing or unreadable files and on any read error. A true result
	 * only means the leading bytes match the signature.
	 */
	public static boolean isPossibleGZIPFile(File file)
	{
		if(file==null||!file.exists()||!file.canRead()){return false;}
		else
		{
			boolean error=false;
			boolean possibleGZIP=false;
			BufferedInputStream fileIn=null;
			byte[] byteArray=new byte[4];
			ByteBuffer byteBuffer=null;
			try
			{
				fileIn=new BufferedInputStream(new FileInputStream(file));
				// A file shorter than 4 bytes leaves the unread bytes as zero.
				fileIn.read(byteArray);
				byteBuffer=ByteBuffer.wrap(byteArray);
			}
			catch(Exception ex)
			{
				error=true;
				System.out.println("isPossibleGZIPFile(): "+ex.getMessage());
			}
			finally{try{fileIn.close();}catch(Exception ex){}}
			//check the gzip magic number at the start of the file in either byte order:
			if(!error)
			{
				int GZIPmagic=byteBuffer.getInt(0);
				// ByteBuffer reads big-endian, so the first test holds when byte 2 is 0x8b and
				// byte 3 is 0x1f. The second test checks the value after ByteSwapper.swap.
				possibleGZIP=((GZIPmagic&0xffff)==0x8b1f)||((ByteSwapper.swap(GZIPmagic)&0xffff)==0x8b1f);
			}
			return possibleGZIP;
		}
	}
}
