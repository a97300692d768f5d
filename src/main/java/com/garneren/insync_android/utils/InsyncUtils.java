/*
 * Static helpers that read the extension and name out of a path, look up a MIME type, turn byte
 * counts into short KB, MB or GB strings, trim long text with an ellipsis, and sort MIME strings
 * into document, spreadsheet and presentation groups. No state is kept; getMimeType builds on
 * getFileExtension, and each group check ORs two narrower exact-match checks.
 */
package com.garneren.insync_android.utils;

import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.IOException;
import java.text.DecimalFormat;

public class InsyncUtils {

	/** Closes each stream that was opened, after a failed transfer; a failed close is ignored. */
	public static void closeQuietly(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null) stream.close();
			} catch (IOException e) { }
		}
	}

	public static String getFileExtension(String dir) {

		String fileExt = null;
		// Takes the text after the last dot, so "a/b.tar.gz" gives "gz"; no dot gives null and a
		// trailing dot gives "". A dot in a directory counts too: "a.b/c" gives "b/c".
		int ind = dir.lastIndexOf('.');
		if (ind >= 0)
			fileExt = dir.substring(ind + 1);

		return fileExt;
	}

	public static String getFileName(String dir) {

		// With no slash, lastIndexOf gives -1, so ind + 1 is 0 and the whole string comes back.
		int ind = dir.lastIndexOf('/');
		return dir.substring(ind + 1);
	}

	public static String getMimeType(String filePath) {
		String extension = getFileExtension(filePath);
		if (extension == null)
			return null;

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		return mime.getMimeTypeFromExtension(extension);
	}

	public static String bytesToMBString(long bytes) {
		double mb = bytes / (1024.0 * 1024.0);
		String ret = new DecimalFormat("#.##").format(mb);
		ret += "MB";
		return ret;
	}
	
	public static String bytesToGBString(long bytes) {
		// Shifting right by 30 divides by 1024^3 and drops the fraction, so 1.9 GiB shows as
		// "1GB".
		long gb = bytes >> 30;
		return gb + "GB";
	}
	
	public static String shortenString(String old, int maxlen) {
		
		String ret = old;
		
		// With maxlen 3 or less, the string comes back unchanged.
		if(maxlen <= 3)
			return ret;
		
		// Example: "abcdefgh" with maxlen 6 is longer than 3, so it becomes "abc...".
		if(old.length() > maxlen - 3) {
			ret = old.substring(0, maxlen - 3);
			ret += "...";
		}
		
		return ret;
	}
	
	public static String formatByteSizeString(String sizeString) {
		
		long size = 0;
		try {
			// Text that does not parse leaves size at 0, giving "0KB".
			size= Long.parseLong(sizeString);
		} catch(Exception e) {
			
		}
		String ret = "";
		double kb = size / 1024.0;
		// Units step up past 1000 but divide by 1024: 1,000,000 bytes is 976.5625 KB, under 1000,
		// so it prints "976.56KB"; 1,048,576 bytes is 1024 KB, so it prints "1MB".
		if(kb > 1000) {
			double mb = kb/1024.0;
			if(mb > 1000) {
				double gb = mb/1024.0;
				ret = new DecimalFormat("#.##").format(gb);
				ret += "GB";
			} else {
				ret = new DecimalFormat("#.##").format(mb);
				ret += "MB";
			}
			
		} else {
			ret = new DecimalFormat("#.##").format(kb);
			ret += "KB";
		}
		
		return ret;
	}

	public static boolean isDocumentType (String type) {
		// Each type check calls equals on the constant, so a null type gives false.
		return isWordDocument(type) || "text/plain".equals(type) || isOpenOfficeDocument(type);
	}

	public static boolean isWordDocument (String type) {
		return "application/msword".equals(type) ||
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(type);
	}

	public static boolean isOpenOfficeDocument (String type) {
		return  "application/vnd.oasis.opendocument.text".equals(type) ||
				"application/x-vnd.oasis.opendocument.text".equals(type);
	}

	public static boolean isSpreadsheetType (String type) {
		return isExcelSpreadsheet(type) || isOpenOfficeSpreadsheet(type);
	}

	public static boolean isExcelSpreadsheet (String type) {
		return  "application/vnd.ms-excel".equals(type) ||
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(type);
	}

	public static boolean isOpenOfficeSpreadsheet (String type) {
		return  "application/vnd.oasis.opendocument.spreadsheet".equals(type) ||
				"application/x-vnd.oasis.opendocument.spreadsheet".equals(type);
	}

	public static boolean isPresentationType (String type) {
		return isPowerpoint(type) || isOpenOfficePresentation(type);
	}

	public static boolean isPowerpoint (String type) {
		return  "application/vnd.ms-powerpoint".equals(type) ||
				"application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(type);
	}

	public static boolean isOpenOfficePresentation (String type) {
		return  "application/vnd.oasis.opendocument.presentation".equals(type) ||
				"application/x-vnd.oasis.opendocument.presentation".equals(type);
	}
}
