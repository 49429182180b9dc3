// Stand-in for the Jira host API: web resource manager (declaration only).
package com.atlassian.jira.plugin.webresource;

public interface JiraWebResourceManager {
  /** Puts the web resource module on the page being rendered. */
  void requireResource(String moduleCompleteKey);

  void requireResourcesForContext(String context);
}
