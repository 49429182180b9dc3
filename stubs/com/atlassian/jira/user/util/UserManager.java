// Stand-in for the Jira host API: user manager (declaration only).
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
  /** Null if there is no such user. */
  ApplicationUser getUserByKey(String userKey);

  ApplicationUser getUserByName(String userName);

  /** A placeholder user if there is no such user. */
  ApplicationUser getUserByKeyEvenWhenUnknown(String userKey);
}
