/*
 * Callback for classes that receive an auth token obtained for an account.
 */
package com.garneren.insync_android;

import android.accounts.Account;

public interface AuthTokenHandlingActivity {

	public abstract void onAuthToken(Account account, String authToken);

}
