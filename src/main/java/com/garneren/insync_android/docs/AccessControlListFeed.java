/*
 * Holds the access-control entries parsed from a feed's "entry" elements and returns them as the
 * feed's entry list.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class AccessControlListFeed extends Feed {
	
	@Key("entry")
	public List<AccessControlListEntry> docs = new ArrayList<AccessControlListEntry> ();
	
	@Override
	public List<AccessControlListEntry> getEntries() {
		return docs;
	}
	
}
