/*
 * Holds one access rule from a document's sharing feed, filled from the @Key-mapped XML fields,
 * plus two client-side fields for a role edit or deletion the user has not yet sent. The role
 * getters and pending-change checks compare that edit against the server's roles, which getRole
 * joins into one string.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

import java.util.List;

public class AccessControlListEntry extends Entry {
	
	@Key("gAcl:role")
	public AccessControlListRole role;
	
	@Key("gAcl:scope")
	public AccessControlListScope scope;
	
	@Key("id")
	public String id;
	
	@Key("gAcl:additionalRole")
	public List<AccessControlListRole> additionalRoles;
	
	public String temp_currentRole; // current pending changes
	public boolean temp_deleteFlag = false; // pending delete flag
	
	public String getName() {
		return scope.value;
	}

	/**
	 * Joins the main role and any additional roles with ";", e.g. role "reader" plus additional
	 * "commenter" gives "reader;commenter"; if role.value is null the result starts with ";".
	 */
	public String getRole() {
		String ret = "";
		if (role.value != null){
			ret = role.value;
		}
		if(additionalRoles != null){
			for(AccessControlListRole addrole : additionalRoles){
				ret += ";" + addrole.value;
			}
		}else{
			return ret;
		}
		return ret;
	}
	
	public String getCurrentRole(){
		if(temp_currentRole != null){
			return temp_currentRole;
		}
		return getRole();
	}
	
	public String getEditLink() {
		return Link.find(links, "edit");
	}
	
	public String getThumbnailLink() {
		return Link.find(links, "http://schemas.google.com/docs/2007/thumbnail"); 
	}
	
	public boolean hasPendingChange() {
		return temp_deleteFlag || hasPendingRoleChange();
	}
	
	public boolean hasPendingRoleChange() {
		return temp_currentRole != null && !temp_currentRole.equals(getRole());
	}	
}
