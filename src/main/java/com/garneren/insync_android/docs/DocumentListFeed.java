/*
 * Holds one page of parsed document entries; getNextPageLink returns the href of the inherited
 * link with rel next, or null when none exists.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class DocumentListFeed extends Feed {

  @Key("entry")
  public List<DocumentListEntry> docs = new ArrayList<DocumentListEntry>();

  public List<DocumentListEntry> getEntries() {
    return docs;
  }

  public String getNextPageLink() {
    return Link.find(links, "next");
  }
}
