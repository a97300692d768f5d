/*
 * Holds an auth token string and an expiry string, both supplied by the caller.
 */
package com.garneren.insync_android.oauth2;

public class AuthToken {
	private String authToken, expires;
	
	public AuthToken( String auth, String exp ) 
	{
		authToken = auth; expires = exp;
	}
	
	public String getAuthToken() 		{ return authToken; }
	public boolean isExpired() 			{ return false; }
}
