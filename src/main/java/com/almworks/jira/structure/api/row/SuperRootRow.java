/*
 * Holds the one row object with id -1 that stands above the roots of a forest. Its item identity
 * is fixed, its semantics are 0, and it never gives an item object. StructureRows.withoutSuperRoot
 * removes this id from row id lists.
 */
package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The imaginary row (id -1) above all roots of a forest.
 */
public final class SuperRootRow implements StructureRow {
  public static final long SUPER_ROOT_ROW_ID = -1L;
  public static final SuperRootRow SUPER_ROOT_ROW = new SuperRootRow();

  private static final ItemIdentity SUPER_ROOT_ITEM = ItemIdentity.longId("com.almworks.jira.structure:type-super-root", 0);

  /**
   * Private, so SUPER_ROOT_ROW is the only instance the code creates.
   */
  private SuperRootRow() {}

  @Override
  public long getRowId() {
    return SUPER_ROOT_ROW_ID;
  }

  @NotNull
  @Override
  public ItemIdentity getItemId() {
    return SUPER_ROOT_ITEM;
  }

  @Override
  public long getSemantics() {
    return 0;
  }

  @Nullable
  @Override
  public <I> I getItem(@NotNull Class<I> itemClass) {
    // Returns null for every class, because no item object stands behind the super-root.
    return null;
  }

  @Override
  public String toString() {
    return "super-root";
  }
}
