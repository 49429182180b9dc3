/*
 * Defines the contract for rows kept apart from persistent storage: creating them, finding them by
 * item and optionally by creator, and clearing them all. Default methods turn the predicate-based
 * lookups into iterators and reuse ItemIdentitySet for collecting item ids.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.RowRetriever;

import java.util.Set;
import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransientRowManager extends RowRetriever {
  long createRow(@NotNull ItemIdentity item, long semantics, long creatorId, long parentId);

  boolean findRows(ItemIdentity item, LongPredicate consumer);

  /**
   * Collects every match, because the consumer always returns true, and returns an iterator over
   * that snapshot.
   */
  default LongIterator findRows(ItemIdentity item) {
    LongArray result = new LongArray();
    findRows(item, rowId -> {
      result.add(rowId);
      return true;
    });
    return result.iterator();
  }

  boolean findRows(ItemIdentity item, long creatorId, LongPredicate consumer);

  /**
   * Works like the item-only variant, but matches only rows with the given creator.
   */
  default LongIterator findRows(ItemIdentity item, long creatorId) {
    LongArray result = new LongArray();
    findRows(item, creatorId, rowId -> {
      result.add(rowId);
      return true;
    });
    return result.iterator();
  }

	void clear(boolean purge);

  @Override
  @NotNull
  default Set<ItemIdentity> collectItemIds(@Nullable LongIterable rows) {
    // Passes this manager as the row retriever, so item ids are read from transient rows.
    return ItemIdentitySet.collectItemIds(this, rows);
  }
}
