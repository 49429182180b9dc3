// Stand-in for the Jira host API: host licence manager (declaration only).
package com.atlassian.jira.license;

public interface JiraLicenseManager {
  /** Id of this host installation. */
  String getServerId();
}
