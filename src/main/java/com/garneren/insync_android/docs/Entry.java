/*
 * Holds one feed entry, mapped by @Key fields. Its link list can be turned into a string and back
 * through Link's serializer.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.util.List;

public class Entry {

    @Key
    public String title;

    @Key
    public String updated;

    @Key("@gd:etag")
    public String etag;

    @Key("link")
    public List<Link> links;

    public String getSerializedLinks() {
        return Link.serializeLinks(this.links);
    }

    public void setLinksFromString(String links) {
        this.links = Link.deserializeLinks(links);
    }
}
