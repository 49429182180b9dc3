/*
 * Holds two flags that tell whether the backup's enabled projects and app permissions could be
 * resolved; both count as resolved until a setter clears them.
 */
package com.almworks.jira.structure.backup;

public class ConfigurationMigratePreview {
  private boolean myEnabledProjectsResolved = true;
  private boolean myAppPermissionsResolved = true;

  public boolean hasUnresolved() {
    return !myEnabledProjectsResolved || !myAppPermissionsResolved;
  }

  public void setEnabledProjectsUnresolved() {
    myEnabledProjectsResolved = false;
  }

  public void setAppPermissionsUnresolved() {
    myAppPermissionsResolved = false;
  }
}
