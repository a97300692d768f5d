/*
 * Gives GenericUrl a subtype that is built straight from a URL string.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.http.GenericUrl;

public class DocsUrl extends GenericUrl {

    public DocsUrl(String url) {
        super(url);
    }
}
