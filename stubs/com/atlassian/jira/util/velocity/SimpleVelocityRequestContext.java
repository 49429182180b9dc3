// Stand-in for the Jira host API: request data seen by Velocity views.
package com.atlassian.jira.util.velocity;

import java.util.Map;

/**
 * Returns the four constructor values unchanged; nothing is read from a live request.
 */
public class SimpleVelocityRequestContext implements VelocityRequestContext {
  private final String myBaseUrl;
  private final String myCanonicalBaseUrl;
  private final Map<String, String[]> myRequestParameters;
  private final VelocityRequestSession mySession;

  public SimpleVelocityRequestContext(String baseUrl, String canonicalBaseUrl, Map<String, String[]> requestParameters,
    VelocityRequestSession session)
  {
    myBaseUrl = baseUrl;
    myCanonicalBaseUrl = canonicalBaseUrl;
    myRequestParameters = requestParameters;
    mySession = session;
  }

  @Override
  public String getBaseUrl() {
    return myBaseUrl;
  }

  @Override
  public String getCanonicalBaseUrl() {
    return myCanonicalBaseUrl;
  }

  @Override
  public Map<String, String[]> getRequestParameters() {
    return myRequestParameters;
  }

  @Override
  public VelocityRequestSession getSession() {
    return mySession;
  }
}
