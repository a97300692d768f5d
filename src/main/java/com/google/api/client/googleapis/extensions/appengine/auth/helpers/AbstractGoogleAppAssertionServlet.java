/*
 * Supplies the two-legged flow servlet with the App Engine service account name as its user id.
 * For that user it builds a GoogleAppAssertionFlow from the subclass's scopes and the base
 * servlet's HTTP transport and JSON factory.
 */
package com.google.api.client.googleapis.extensions.appengine.auth.helpers;

import com.google.api.client.extensions.appengine.auth.AbstractAppEngineTwoLeggedFlowServlet;
import com.google.api.client.extensions.auth.helpers.TwoLeggedFlow;
import com.google.appengine.api.appidentity.AppIdentityService;
import com.google.appengine.api.appidentity.AppIdentityServiceFactory;

/**
 * Abstract servlet for support of webapp Google App Assertion authentication. Users should subclass
 * this servlet and override {@link #getScopes()}.
 */
public abstract class AbstractGoogleAppAssertionServlet extends AbstractAppEngineTwoLeggedFlowServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected String getUserId() {
    AppIdentityService service = AppIdentityServiceFactory.getAppIdentityService();
    return service.getServiceAccountName();
  }

  @Override
  protected TwoLeggedFlow newFlow(String userId) {
    // A new flow is built per call, and it reads the current scopes, transport and factory each
    // time.
    return new GoogleAppAssertionFlow(userId, getScopes(), getHttpTransport(), getJsonFactory());
  }

  protected abstract String getScopes();
}
