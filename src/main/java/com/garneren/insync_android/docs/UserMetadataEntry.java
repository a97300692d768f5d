/*
 * Exposes the account's largest changestamp and its quota usage from parsed metadata, falling back
 * to defaults when fields are missing or unreadable.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

public class UserMetadataEntry extends Entry {
    @Key("docs:largestChangestamp")
    public SimpleValue largestChangestamp;
    @Key("gd:quotaBytesUsed")
    public String quotaBytes;
    @Key("gd:quotaBytesTotal")
    public String quotaBytesTotal;

    public String getLargestChangestamp() {
        // A missing element and an element without a value both fall through to the default string
        // "1".
        if(largestChangestamp != null && largestChangestamp.value != null) {
            return largestChangestamp.value;
        }
        return "1";
    }

    /**
     * Parses the used-bytes text; null or non-numeric text, such as "12.5" or a number beyond the
     * long range, yields 0.
     */
    public long getQuotaBytes() {
        long bytes = 0;
        if(quotaBytes != null) {
            try {
                bytes = Long.parseLong(quotaBytes);
            } catch (NumberFormatException e) {
                //Malformed values count as zero
            }
        }
        return bytes;
    }

    /**
     * Follows the same rule as the used count, so a missing total and a zero total both come back
     * as 0.
     */
    public long getQuotaBytesTotal() {
        long bytes = 0;
        if(quotaBytesTotal != null) {
            try {
                bytes = Long.parseLong(quotaBytesTotal);
            } catch (NumberFormatException e) {
                //Malformed values count as zero
            }
        }
        return bytes;
    }
}
