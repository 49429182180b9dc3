/*
 * Contract for rows stored persistently: they can be created or restored for an item and
 * semantics, and looked up by item. Rows can also be filtered by item type, and their item ids are
 * collected through the RowRetriever view.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.RowRetriever;

import java.util.Set;
import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PersistentRowManager extends RowRetriever {
  long createRow(@NotNull ItemIdentity itemId, long semantics);
  long restoreRow(long rowId, @NotNull ItemIdentity itemId, long semantics);
  /**
   * The LongPredicate can stop the search by returning false.
   */
  boolean findRows(ItemIdentity itemId, LongPredicate consumer);

  void filterPersistentRowsByItemType(LongList candidateRows, String itemType, LongCollector filtered);

  @NotNull
  @Override
  default Set<ItemIdentity> collectItemIds(@Nullable LongIterable rows) {
    // Delegates to ItemIdentitySet and passes this manager as the retriever that resolves each
    // row.
    return ItemIdentitySet.collectItemIds(this, rows);
  }
}
