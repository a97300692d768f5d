/*
 * Holds an ACL scope's type and value, read from element attributes.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

public class AccessControlListScope {
	/**
	 * gAcl:scope(type:value)
	 */
	@Key("@type")
    public String type;
    @Key("@value")
    public String value;
    
}
