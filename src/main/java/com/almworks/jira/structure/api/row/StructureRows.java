package com.almworks.jira.structure.api.row;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureRows {
  /**
   * True when the row's item is known to be visible without resolving it again.
   */
  public static boolean isItemVisibleForSure(@Nullable StructureRow row) {
    if (row instanceof TransientRow) {
      row = ((TransientRow) row).myRow;
    }
    return row instanceof DummyRow ? row.getItem(Object.class) != null
      : row instanceof SimpleRow && ((SimpleRow) row).isItemVisibleForSure();
  }

  public static boolean isItemType(@Nullable StructureRow row, @Nullable String itemType) {
    return row != null && itemType != null && itemType.equals(row.getItemId().getItemType());
  }

  /**
   * @return the row ids without the super-root row id
   */
  @NotNull
  public static LongIterable withoutSuperRoot(@NotNull LongIterable rows) {
    LongArray r = new LongArray();
    for (LongIterator it : rows) {
      if (it.value() != SuperRootRow.SUPER_ROOT_ROW_ID) r.add(it.value());
    }
    return r;
  }
}
