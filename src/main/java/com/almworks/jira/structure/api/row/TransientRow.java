/*
 * Wraps another row and passes its row id, item identity, semantics and item lookup straight to
 * it, adding the ids of the creator and original rows. The static getters read those ids from any
 * row, or give 0 for null or a plain row. StructureRows.isItemVisibleForSure unwraps myRow and
 * judges the inner row instead.
 */
package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row created by a generator: it remembers the row of the generator that created it and the row
 * it was derived from (0 if none).
 */
public class TransientRow implements StructureRow {
  @NotNull
  final StructureRow myRow;
  private final long myCreatorId;
  private final long myOriginalId;

  public TransientRow(@NotNull StructureRow row, long creatorId, long originalId) {
    myRow = row;
    myCreatorId = creatorId;
    myOriginalId = originalId;
  }

  /**
   * Gives 0 both for null and for a row that is not a TransientRow, the same value the class uses
   * for "none".
   */
  public static long getCreatorId(@Nullable StructureRow row) {
    return row instanceof TransientRow ? ((TransientRow) row).myCreatorId : 0L;
  }

  public static long getOriginalId(@Nullable StructureRow row) {
    return row instanceof TransientRow ? ((TransientRow) row).myOriginalId : 0L;
  }

  public long getCreatorId() {
    return myCreatorId;
  }

  public long getOriginalId() {
    return myOriginalId;
  }

  @Override
  public long getRowId() {
    return myRow.getRowId();
  }

  @NotNull
  @Override
  public ItemIdentity getItemId() {
    return myRow.getItemId();
  }

  @Override
  public long getSemantics() {
    return myRow.getSemantics();
  }

  @Nullable
  @Override
  public <I> I getItem(@NotNull Class<I> itemClass) {
    return myRow.getItem(itemClass);
  }

  @Override
  public String toString() {
    // Prints the wrapped row, then the creator and original ids. For example, a row that prints as
    // 5, with creator 7 and original 0, gives "5<-7/0".
    return myRow + "<-" + myCreatorId + "/" + myOriginalId;
  }
}
