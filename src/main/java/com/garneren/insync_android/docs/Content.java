/*
 * Maps an entry's content type and source attributes, set directly by the constructors.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Represents entry content in a feed.
 */
public class Content implements Serializable {

    @Key("@type")
    public String type;

    @Key("@src")
    public String src;

    @Override public String toString() {
        return type + " " + src;
    }

    public Content () {};

    /**
     * Reads type from index 0 and src from index 1, so the array needs at least two elements.
     */
    public Content (String[] typeAndSrc) {
        type = typeAndSrc[0];
        src = typeAndSrc[1];
    }

    public Content (String type, String src) {
        this.type = type;
        this.src = src;
    }
}
