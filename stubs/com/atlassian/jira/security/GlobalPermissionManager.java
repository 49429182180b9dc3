// Stand-in for the Jira host API: global permission checks (declaration only).
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface GlobalPermissionManager {
  /** A null user is anonymous. */
  boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user);
}
