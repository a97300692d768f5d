/*
 * Models a feed link and turns lists of links into a flat text of alternating rel and href lines,
 * then back again.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class Link {
    @Key("@href")
    public String href;
    @Key("@rel")
    public String rel;
    @Key("@title")
    public String title;

    /**
     * Returns the href of the first link whose rel equals the given one. A null list or no match
     * gives null, and rel itself must not be null.
     */
    public static String find(List<Link> links, String rel){
        if(links != null){
            for(Link link : links) {
                if(rel.equals(link.rel)){
                    return link.href;
                }
            }
        }
        return null;
    }

    public static String serializeLinks(List<Link> links) {
        StringBuilder ret = new StringBuilder();
        for (Link link : links) {
            ret.append(link.rel);
            ret.append('\n');
            ret.append(link.href);
            ret.append('\n');
        }
        return ret.toString();
    }

    public static List<Link> deserializeLinks(String r) {
        ArrayList<Link> ret = new ArrayList<Link>();
        // Split drops trailing empty strings, and an odd item count ignores the last item, so
        // "a\nb\nc" yields one link with rel a and href b.
        String[] items = r.split("\n");
        for (int i=0; i<items.length/2; i++) {
            int relidx = i*2;
            int hrefidx = i*2+1;
            Link link = new Link();
            link.rel = items[relidx];
            link.href = items[hrefidx];
            ret.add(link);
        }

        return ret;
    }
}
