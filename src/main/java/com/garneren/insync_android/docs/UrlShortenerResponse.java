package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

/**
 * Response to google url shortener API
 */
public class UrlShortenerResponse {

    /**
     * The Key annotations give no name, so each field binds by its own name.
     */
    @Key
    public String id;
    @Key
    public String kind;
    @Key
    public String longUrl;
}
