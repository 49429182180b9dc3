package com.almworks.jira.structure.api.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.jetbrains.annotations.Nullable;

/**
 * Conversions between users and user keys.
 */
public class JiraUsers {
  /** @return the key of the user; null for anonymous */
  @Nullable
  public static String getKeyFor(@Nullable ApplicationUser user) {
    return user == null ? null : user.getKey();
  }

  /** @return the user with the given key, or null */
  @Nullable
  public static ApplicationUser byKey(@Nullable String userKey) {
    if (userKey == null) return null;
    UserManager userManager = ComponentAccessor.getUserManager();
    return userManager == null ? null : userManager.getUserByKey(userKey);
  }
}
