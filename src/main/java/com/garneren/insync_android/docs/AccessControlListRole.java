package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

public class AccessControlListRole {
	
	/**
	 * gAcl:role(value)
	 */
	@Key("@value")
	public String value;
	
	/**
	 * Matching is case-sensitive and aclRole must be non-null. An unrecognised role returns an
	 * empty fragment.
	 */
	public static String getXMLFormat (String aclRole) {
		if (aclRole.equals("writer")) {
			return "<gAcl:role value='writer'/>";
		} else if (aclRole.equals("reader")) {
			return "<gAcl:role value='reader'/>";
		} else if (aclRole.equals("reader;commenter")) {
			/*
			 * Commenter is a special case.
			 * Since it's the subset of reader,
			 * gAcl:role reader + gAcl:additionalRole commenter
			 * is needed to set commenter only permission
			 */
			return "<gAcl:role value='reader'/>" +
					"<gAcl:additionalRole value='commenter'/>";
		}
		return "";
	}
	
}
