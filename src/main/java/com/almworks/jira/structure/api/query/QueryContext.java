package com.almworks.jira.structure.api.query;

import com.almworks.integers.LongIterator;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.forest.raw.Forest;

import org.jetbrains.annotations.NotNull;

/**
 * The context in which a structure query was executed: the forest and the searcher.
 */
public interface QueryContext {
  /**
   * Calls the procedure with (row, issue id) for each of the rows that holds an issue.
   *
   * @param skipInvisible if true, issues the searcher cannot see are skipped
   */
  void resolveRowIdsToIssues(@NotNull LongIterator rows, boolean skipInvisible, @NotNull LongLongProcedure procedure);

  /**
   * The forest the query runs on; rows are passed around by their index in it.
   */
  @NotNull
  Forest getForest();
}
