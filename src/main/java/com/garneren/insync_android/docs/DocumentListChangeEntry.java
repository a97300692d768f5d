/*
 * Adds change-feed fields to a document list entry; isDeleted reports the entry as gone when
 * either the removed or the deleted element was parsed.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

public class DocumentListChangeEntry extends DocumentListEntry {
    @Key("docs:changestamp")
    public SimpleValue dlce_changestamp;
    @Key("docs:removed")
    public SimpleValue dlce_docsremoved;
    @Key("gd:deleted")
    public SimpleValue dlce_gddeleted;
    public boolean isDeleted() {
        return dlce_docsremoved != null || dlce_gddeleted != null;
    }
}
