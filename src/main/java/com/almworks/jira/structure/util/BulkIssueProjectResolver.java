/*
 * Contract for turning a list of issue ids into the distinct project ids they belong to; the
 * result is never null.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

public interface BulkIssueProjectResolver {
  @NotNull
  LongList getUniqueProjectIdList(LongList issues);
}
