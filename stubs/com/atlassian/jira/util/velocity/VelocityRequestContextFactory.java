// Stand-in for the Jira host API: gives the Velocity request data of the current thread (declaration only).
package com.atlassian.jira.util.velocity;

import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface VelocityRequestContextFactory {
  VelocityRequestContext getJiraVelocityRequestContext();

  void setVelocityRequestContext(String baseUrl, HttpServletRequest request);

  void setVelocityRequestContext(VelocityRequestContext context);

  void clearVelocityRequestContext();

  /** The given parameters plus the host's defaults (user, i18n, base URL...). */
  Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams, JiraAuthenticationContext authenticationContext);
}
