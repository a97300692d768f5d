/*
 * Holds an author's name and email and packs them into one newline-separated string, which
 * fromString splits back into the two fields.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

public class DocumentListEntryAuthor {
    @Key("email")
    public String email;
    @Key("name")
    public String name;

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(name);
        ret.append('\n');
        ret.append(email);
        return ret.toString();
    }

    public static DocumentListEntryAuthor fromString(final String s) {
        DocumentListEntryAuthor ret = new DocumentListEntryAuthor();
        // The -1 limit keeps an empty trailing email, so "x\n" gives name "x" and email "". Input
        // without a newline throws at split[1].
        String[] split = s.split("\n", -1);
        ret.name = split[0];
        ret.email = split[1];
        return ret;
    }
}
