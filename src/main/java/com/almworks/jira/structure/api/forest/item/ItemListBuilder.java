package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;

/**
 * Collects a list of rows for items.
 */
public interface ItemListBuilder {
  /**
   * Adds a row for the item after the last added row.
   */
  @NotNull
  ItemListBuilder nextRow(@NotNull ItemIdentity itemId);
}
