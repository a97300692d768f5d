/*
 * Holds one page of parsed change entries; getNextPageLink returns the href of the inherited link
 * whose rel is next, or null when no such link exists.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class DocumentListChangeFeed extends Feed {

    @Key("entry")
    public List<DocumentListChangeEntry> docs = new ArrayList<DocumentListChangeEntry>();

    public List<DocumentListChangeEntry> getEntries() {
        return docs;
    }

    public String getNextPageLink() {
        return Link.find(links, "next");
    }
}
