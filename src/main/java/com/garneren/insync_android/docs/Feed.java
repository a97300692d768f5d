/*
 * Maps a feed's link elements through @Key; getEntries here always returns an immutable empty
 * list.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.util.Collections;
import java.util.List;

public class Feed {

    @Key("link")
    public List<Link> links;

    public List<? extends Entry> getEntries() {
        return Collections.emptyList();
    }
}
