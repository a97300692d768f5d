/*
 * A JDO-persistent three-legged OAuth2 flow fixed to Google's authorization and token endpoints,
 * with the remaining parameters passed through to the base flow.
 */
package com.google.api.client.googleapis.extensions.auth.helpers.oauth2.draft10;

import com.google.api.client.extensions.auth.helpers.oauth2.draft10.OAuth2ThreeLeggedFlow;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;

import javax.jdo.annotations.Inheritance;
import javax.jdo.annotations.PersistenceCapable;

@Inheritance(customStrategy = "complete-table")
@PersistenceCapable
public class GoogleOAuth2ThreeLeggedFlow extends OAuth2ThreeLeggedFlow {

  /**
   * Built once when the class loads, this URL requests offline access and forces the consent
   * prompt on every authorization.
   */
  private static final String AUTHORIZATION_ENDPOINT =
      new GoogleAuthorizationRequestUrl().setAccessType("offline").setApprovalPrompt("force")
          .build();

  public GoogleOAuth2ThreeLeggedFlow(String userId, String clientId, String clientSecret,
      String scope, String callbackUrl) {
    super(userId, clientId, clientSecret, scope, callbackUrl, AUTHORIZATION_ENDPOINT,
        "https://accounts.google.com/o/oauth2/token");
  }

  /**
   * The no-argument constructor is there for JDO, which creates instances before loading their
   * persisted fields.
   */
  protected GoogleOAuth2ThreeLeggedFlow() {
  }
}
