package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

//Holds a single @value attribute
public class SimpleValue {
    /**
     * The "@" prefix binds this to an XML attribute rather than an element.
     */
    @Key("@value")
    public String value;
}
