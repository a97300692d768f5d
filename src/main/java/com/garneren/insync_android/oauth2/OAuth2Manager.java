/*
 * Fetches an OAuth2 auth token for an account and scope through the platform AccountManager held
 * by GoogleAccountManager, and reports to an AuthHandler asynchronously. authorize launches any
 * consent screen returned through the caller's activity and otherwise hands over the token.
 * authorize_assumeAccepted has no consent branch, so its handler hears only of a token or a
 * failure. With invalidate set, the first token is cleared from the cache and the request repeats
 * once. Each caught failure reaches the handler as (null, null).
 */
package com.garneren.insync_android.oauth2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

import java.io.IOException;

public class OAuth2Manager {

	public static void authorize(final GoogleAccountManager accountManager,
			final Account account, final boolean invalidate,
			final Activity context, final AuthHandler callback,
			final String scope, final int gotKeyId, final String logtag) {
		// The trailing null Handler makes AccountManager run the callback on the main thread, and
		// getResult inside it does not block because the future has already completed.
		accountManager.manager.getAuthToken(account, scope, true,
				new AccountManagerCallback<Bundle>() {

					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle bundle = future.getResult();
							// The account still needs the user's consent, and the handler is not
							// called on this path. The caller must pick up the outcome in
							// onActivityResult under request code gotKeyId.
							if (bundle.containsKey(AccountManager.KEY_INTENT)) {
								Intent intent = bundle
										.getParcelable(AccountManager.KEY_INTENT);
								int flags = intent.getFlags();
								// startActivityForResult reports an immediate cancel for an intent
								// carrying FLAG_ACTIVITY_NEW_TASK, so the flag is cleared to get
								// the real result back.
								flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
								intent.setFlags(flags);
								context.startActivityForResult(intent,
										gotKeyId);
							} else if (bundle
									.containsKey(AccountManager.KEY_AUTHTOKEN)) {
								String key = bundle
										.getString(AccountManager.KEY_AUTHTOKEN);
								if (invalidate) {
									accountManager
											.invalidateAuthToken(key);
									// The retry passes false, so the freshly issued token goes
									// straight to the handler and the recursion stops after one
									// round.
									authorize(accountManager, account,
											false, context, callback,
											scope,
											gotKeyId, logtag);
								} else {
									callback.handleAuth(account, key);
								}
							}
						} catch (OperationCanceledException e) {
							Log.e(logtag, "Operation Canceled", e);
							callback.handleAuth(null, null);
						} catch (IOException e) {
							Log.e(logtag, "IOException", e);
							callback.handleAuth(null, null);
						} catch (AuthenticatorException e) {
							Log.e(logtag, "Authentication Failed", e);
							callback.handleAuth(null, null);
						}
					}

				}, null);

	}

	public static void authorize_assumeAccepted(final GoogleAccountManager accountManager,
			final Account account, final boolean invalidate,
			final AuthHandler callback,
			final String scope) {
		accountManager.manager.getAuthToken(account, scope, true,
				new AccountManagerCallback<Bundle>() {

					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle bundle = future.getResult();
							if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
								String key = bundle
										.getString(AccountManager.KEY_AUTHTOKEN);
								if (invalidate) {
									accountManager
											.invalidateAuthToken(key);
									authorize_assumeAccepted(accountManager, account,
											false, callback, scope);
								} else {
									callback.handleAuth(account, key);
								}
							}
						} catch (OperationCanceledException e) {
							Log.e("OA2M", "Operation Canceled", e);
							callback.handleAuth(null, null);
						} catch (IOException e) {
							Log.e("OA2M", "IOException", e);
							callback.handleAuth(null, null);
						} catch (AuthenticatorException e) {
							Log.e("OA2M", "Authentication Failed", e);
							callback.handleAuth(null, null);
						}
					}

				}, null);

	}
}
