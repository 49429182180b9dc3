package com.almworks.jira.structure.api.query;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.atlassian.jira.util.MessageSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query on the rows of a forest, in S-JQL, run for the current user.
 */
public abstract class StructureQuery {
  /**
   * @return the problems of the query for the current user
   */
  @NotNull
  public abstract MessageSet validate();

  /**
   * @return the query text with the values the user may not see hidden
   */
  @NotNull
  public abstract String getSanitizedQueryString();

  /**
   * @return the matching rows, in forest order, computed as they are read
   */
  public abstract LongIterator executeUnbuffered(@NotNull Forest forest);

  /**
   * @return true if the row is in the forest and matches
   */
  public abstract boolean checkRow(@Nullable Long rowId, @NotNull Forest forest);
}
