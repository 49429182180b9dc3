// Stand-in for the Jira host API: who may edit a managed configuration item.
package com.atlassian.jira.config.managedconfiguration;

public enum ConfigurationItemAccessLevel {
  LOCKED,
  SYS_ADMIN,
  ADMIN
}
