package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of a forest: its id, the item it shows and the semantics of its place in the forest.
 */
public interface StructureRow {
  /** A row with id 0 and no real item, used where a row is required but none exists. */
  StructureRow ROW_ZERO = new SimpleRow(0, CoreIdentities.MISSING_ITEM, 0, null, ItemAccessMode.ITEM_NOT_NEEDED);

  long getRowId();

  @NotNull
  ItemIdentity getItemId();

  long getSemantics();

  /**
   * @return the item object if it is available, is an instance of the class and is visible, else null
   */
  @Nullable
  <I> I getItem(@NotNull Class<I> itemClass);
}
