package com.almworks.jira.structure.api.cache.access;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which issues and rows a user may not see.
 */
public interface ForestAccessCache {
  /** Adds to the collector those of the issues that the user may not see. */
  void collectInvisibleIssues(@NotNull LongIterable issues, @Nullable ApplicationUser user, boolean overrideSecurity, @NotNull LongCollector collector);

  /** @return those of the rows that the user may not see */
  @NotNull
  LongSet getInvisibleRows(@NotNull LongList rows, @Nullable ApplicationUser user);
}
