/*
 * Holds a row's id, item identity, semantics and item object, all fixed at construction, with no
 * lookup and no access check. getItem returns the stored object only when it is an instance of the
 * requested class.
 */
package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row that is not stored anywhere and carries its item object directly, e.g. an item being created.
 */
public class DummyRow implements StructureRow {
  private final long myRowId;
  @NotNull
  private final ItemIdentity myItemId;
  private final long mySemantics;
  @Nullable
  private final Object myItem;

  public DummyRow(long rowId, @NotNull ItemIdentity itemId, long semantics, @Nullable Object item) {
    myRowId = rowId;
    myItemId = itemId;
    mySemantics = semantics;
    myItem = item;
  }

  @Override
  public long getRowId() {
    return myRowId;
  }

  @NotNull
  @Override
  public ItemIdentity getItemId() {
    return myItemId;
  }

  @Override
  public long getSemantics() {
    return mySemantics;
  }

  @Nullable
  @Override
  public <I> I getItem(@NotNull Class<I> itemClass) {
    // A null item, or one of another class, gives null; for example, asking for String when a Long
    // is stored gives null.
    return itemClass.isInstance(myItem) ? itemClass.cast(myItem) : null;
  }

  @Override
  public String toString() {
    return "dummy:" + myRowId + "(" + myItemId + ")";
  }
}
