/*
 * Holds one change of a generic item as an immutable value: the item state after the change, the
 * state before it when there was one, the author key, the timestamp, and whether the change
 * created the item. The record id is nullable. GenericItemHistoryManagerImpl ignores it when
 * writing and fills it with the database row id when reading rows back.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemHistoryRecord {
  @Nullable
  private final Long recordId;
  @NotNull
  private final ItemIdentity itemId;
  @NotNull
  private final GenericItem newItem;
  @Nullable
  private final GenericItem oldItem;
  @Nullable
  private final String authorKey;
  /**
   * Stored in the C_TIMESTAMP column, which orders records loaded in chunks.
   */
  private final long timestamp;
  /**
   * Stored as C_CREATE and passed through unchanged, separately from whether oldItem is null.
   */
  private final boolean isCreate;

  public GenericItemHistoryRecord(@Nullable Long recordId, @NotNull ItemIdentity itemId, @NotNull GenericItem newItem,
                                  @Nullable GenericItem oldItem, @Nullable String authorKey, long timestamp, boolean isCreate) {
    this.recordId = recordId;
    this.itemId = itemId;
    this.newItem = newItem;
    this.oldItem = oldItem;
    this.authorKey = authorKey;
    this.timestamp = timestamp;
    this.isCreate = isCreate;
  }

  @Nullable
  public Long getId() {
    return recordId;
  }

  @NotNull
  public ItemIdentity getItemId() {
    return itemId;
  }

  @NotNull
  public GenericItem getNewItem() {
    return newItem;
  }

  @Nullable
  public GenericItem getOldItem() {
    return oldItem;
  }

  @Nullable
  public String getAuthorKey() {
    return authorKey;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public boolean isCreate() {
    return isCreate;
  }
}
