/*
 * Passes OAuth2 auth results on to an activity, but only when both an account and a token arrived.
 */
package com.garneren.insync_android;

import android.accounts.Account;

import com.garneren.insync_android.oauth2.AuthHandler;

public class InsyncAuthTokenHandler implements AuthHandler {
  private AuthTokenHandlingActivity parent;

  public InsyncAuthTokenHandler(AuthTokenHandlingActivity p) {
    parent = p;
  }

  @Override
  public void handleAuth(Account account, String authToken) {
    if (!(account == null && authToken == null)) {
      // If either value is null, the parent is never called, so partial or failed results are
      // dropped without notice.
      if (account != null && authToken != null) {
        parent.onAuthToken(account, authToken);
      }
    }
  }
}
