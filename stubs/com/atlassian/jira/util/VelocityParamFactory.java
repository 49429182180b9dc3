// Stand-in for the Jira host API: default parameters of Velocity views (declaration only).
package com.atlassian.jira.util;

import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.Map;

public interface VelocityParamFactory {
  Map<String, Object> getDefaultVelocityParams(JiraAuthenticationContext authenticationContext);
}
