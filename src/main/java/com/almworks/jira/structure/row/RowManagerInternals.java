/*
 * Extends the public row manager contract with operations used inside the row package: creating
 * transient rows, finding rows by creator, filtering persistent rows by item type, restoring a row
 * under a given id and clearing transient rows.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;

import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RowManagerInternals extends RowManager {
  long createTransientRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId);

  void findRows(@Nullable ItemIdentity itemId, long creatorId, @NotNull LongPredicate consumer);

  /**
   * Gathers every match into an array, with a consumer that always returns true so the search
   * never stops early, and returns an iterator over that array.
   */
  default LongIterator findRows(@Nullable ItemIdentity itemId, long creatorId) {
    LongArray result = new LongArray();
    findRows(itemId, creatorId, rowId -> {
      result.add(rowId);
      return true;
    });
    return result.iterator();
  }

  /**
   * Returns persistent rows, where item type matches supplied value.
   */
  void filterPersistentRowsByItemType(LongList rows, String itemType, LongCollector collector);

  /**
   * RowManagerFacade forwards this call to the persistent row manager unchanged.
   */
  long restoreRow(long rowId, ItemIdentity itemId, long semantics);

	/**
	 * Delete all non-persistent rows.
	 */
	void deleteAllTransientRows(boolean purge);
}
