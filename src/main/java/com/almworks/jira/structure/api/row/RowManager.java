package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.LongPredicate;

/**
 * Creates rows and finds them by id or by item.
 */
public interface RowManager extends RowRetriever {
  long createRow(@NotNull ItemIdentity itemId, long semantics);

  @NotNull
  RowMapper createMapper(@NotNull Forest forest);

  /**
   * Passes the ids of all rows with the item to the consumer until it returns false.
   */
  void findRows(@Nullable ItemIdentity itemId, @NotNull LongPredicate consumer);
}
