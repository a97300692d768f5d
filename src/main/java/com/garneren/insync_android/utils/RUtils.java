/*
 * Static helpers that pull extensions and names out of paths, look up MIME types, shorten text and
 * format byte counts.
 */
package com.garneren.insync_android.utils;

import android.webkit.MimeTypeMap;

import java.text.DecimalFormat;

public class RUtils {

	public static String getFileExtension( String filename )
	{
		// Only the last dot counts: "a.tar.gz" gives "gz", no dot gives null, and a trailing dot
		// gives an empty string.
		int index = filename.lastIndexOf('.');
		return (index >=0) ? filename.substring(index+1) : null;
	}
	
	public static String getFileName( String directory )
	{
		// With no slash, i is -1, so the whole string comes back.
		int i = directory.lastIndexOf('/');
		return directory.substring(i+1);
	}
	
	public static String getMimeType( String filename )
	{
		String ext = getFileExtension(filename);
		return (ext == null) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}
	
	public static String bytesToMBString( long bytes )
	{
		double num = (double)bytes;
		num /= 1024;
		num /= 1024;
		DecimalFormat df = new DecimalFormat("#.##");
		String ret = df.format(num);
		ret = ret + "MB";
		return ret;
	}
	
	public static String bytesToGBString( long bytes )
	{
		// Shifting by 30 truncates, so 1.9 GB shows as 1GB.
		return (bytes>>30) + "GB";
	}
	
	public static String shortenString( String old, int maxlen )
	{
		if( maxlen > 3 )
		{
			String ret = old;
			// The result fits maxlen: with maxlen 10, a 12-character string keeps 7 characters
			// plus "...".
			if( old.length() > maxlen - 3 )
				ret = old.substring(0, maxlen-3) + "...";
			
			return ret;
		}
		return old;
	}
	
	public static String formatByteSizeString( String size )
	{
		long fsize = 0;
		
		try
		{
			fsize = Long.parseLong(size);
		}
		catch(Exception e)
		{
			// unparsable sizes are shown as zero
		}
		
		String ret;
		
		double bytes = (double)fsize;
		bytes /= 1024;
		
		// Units step at 1000 but divide by 1024: 1,048,576 bytes is 1024 KB, which is over 1000,
		// so it prints 1MB.
		if( bytes > 1000 )
		{
			bytes /= 1024;
			if( bytes > 1000 )
			{
				bytes /= 1024;
				ret = new DecimalFormat("#.##").format(bytes).concat("GB");
			}
			else
				ret = new DecimalFormat("#.##").format(bytes).concat("MB");
		}
		else
		{
			ret = new DecimalFormat("#.##").format(bytes).concat("KB");
		}	
	
		
		return ret;
	}
	
}
