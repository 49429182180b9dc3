package com.almworks.jira.structure.api.lifecycle;

import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;

/**
 * A component with caches that can be cleared, as a whole or for one user.
 */
public interface CachingComponent {
  void clearCaches();

  void clearUserCaches(@NotNull ApplicationUser user);
}
