/*
 * Maps a category's scheme, term and label attributes, and converts category lists to and from
 * newline-delimited text with three lines per category.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents entry category in a feed.
 */
public class Category {

    @Key("@scheme")
    public String scheme;

    @Key("@term")
    public String term;

    @Key("@label")
    public String label;

    /**
     * A null field is appended as the text "null".
     */
    public static String serializeCategories(List<Category> categories) {
        StringBuilder ret = new StringBuilder();
        for (Category category: categories) {
            ret.append(category.scheme);
            ret.append('\n');
            ret.append(category.term);
            ret.append('\n');
            ret.append(category.label);
            ret.append('\n');
        }

        return ret.toString();
    }

    public static List<Category> deserializeCategories(String serialized) {
        ArrayList<Category> ret = new ArrayList<>();
        if (serialized != null) {
            // split drops trailing empty strings, so an empty final label shortens the array. No
            // field may contain a newline, or the three-line grouping breaks.
            String[] items = serialized.split("\n");
            // Integer division ignores leftover items, so "s\nt\nl\n" gives 3 items and one
            // category, and 4 items also give one.
            for (int i = 0; i < items.length / 3; i++) {
                int schemeidx = i * 3;
                int termidx = i * 3 + 1;
                int labelidx = i * 3 + 2;
                Category c = new Category();
                c.scheme = items[schemeidx];
                c.term = items[termidx];
                c.label = items[labelidx];
                ret.add(c);
            }
        }
        return ret;
    }
}
