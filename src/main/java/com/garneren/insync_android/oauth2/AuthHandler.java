package com.garneren.insync_android.oauth2;

import android.accounts.Account;

/**
 * Receives the account and auth token once authorization finishes;
 * both are null when authorization failed.
 */

public interface AuthHandler {
	/**
	 * Not called when a consent screen is launched instead of returning a token.
	 */
	public void handleAuth(Account acct, String key);
}
