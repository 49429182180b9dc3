// Stand-in for the Jira host API: key of a global permission.
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {
  public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");
  public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");
  public static final GlobalPermissionKey USER_PICKER = new GlobalPermissionKey("USER_PICKER");
  public static final GlobalPermissionKey CREATE_SHARED_OBJECTS = new GlobalPermissionKey("CREATE_SHARED_OBJECTS");
  public static final GlobalPermissionKey BULK_CHANGE = new GlobalPermissionKey("BULK_CHANGE");

  /**
   * Keys compare by identity here, unlike Jira, which compares key text.
   */
  private final String myKey;

  private GlobalPermissionKey(String key) {
    myKey = key;
  }

  public String getKey() {
    return myKey;
  }

  @Override
  public String toString() {
    return myKey;
  }
}
