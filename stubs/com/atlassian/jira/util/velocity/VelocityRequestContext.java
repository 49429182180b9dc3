// Stand-in for the Jira host API: request data seen by Velocity views (declaration only).
package com.atlassian.jira.util.velocity;

import java.util.Map;

public interface VelocityRequestContext {
  String getBaseUrl();

  String getCanonicalBaseUrl();

  Map<String, String[]> getRequestParameters();

  VelocityRequestSession getSession();
}
