// Stand-in for the Jira host API: key of a project permission.
package com.atlassian.jira.security.plugin;

public final class ProjectPermissionKey {
  private final String myKey;

  public ProjectPermissionKey(String key) {
    myKey = key;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProjectPermissionKey && myKey.equals(((ProjectPermissionKey) o).myKey);
  }

  @Override
  public int hashCode() {
    return myKey.hashCode();
  }

  @Override
  public String toString() {
    return myKey;
  }
}
