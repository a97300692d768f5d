/*
 * Turns a DocumentListEntry into bytes of six newline-terminated fields and back, so the field
 * order in both methods must match.
 */
package com.garneren.insync_android;

import android.util.Log;

import com.garneren.insync_android.docs.Content;
import com.garneren.insync_android.docs.DocumentListEntry;

import java.util.Arrays;

// Serializes a DocumentListEntry as newline-separated fields
public class InsyncSerializer {
	
	public static byte[] serializeObject(DocumentListEntry e) {
		return (e.suggestedFilename + "\n" + e.filename + "\n" + e.id + "\n" + 
				e.resourceId + "\n" + e.content + "\n" + e.getIconUrl() + "\n").getBytes();
	}
	
	public static DocumentListEntry deserializeObject(byte[] data) {
		// The -1 limit keeps empty fields, and the final newline yields a seventh, empty element
		// that is ignored.
		String[] splitup = new String(data).split("\n", -1);
		Log.d("DEBUG", Arrays.toString(splitup));
		DocumentListEntry entry = new DocumentListEntry();
		entry.suggestedFilename = splitup[0];
		entry.filename = splitup[1];
		entry.id = splitup[2];
		entry.resourceId = splitup[3];
		// The fifth field is split on single spaces to rebuild the Content.
		entry.content = new Content(splitup[4].split(" "));
		entry.setIconUrl(splitup[5]);
		return entry;
	}
}
