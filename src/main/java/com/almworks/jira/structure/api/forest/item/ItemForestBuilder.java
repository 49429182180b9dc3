package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;

/**
 * Collects a forest of rows for items, top to bottom: each row goes at the current level, which
 * {@link #nextLevel()} and {@link #prevLevel()} move down and up.
 */
public interface ItemForestBuilder extends ItemListBuilder {
  @NotNull
  @Override
  ItemForestBuilder nextRow(@NotNull ItemIdentity itemId);

  /**
   * The following rows go under the last added row.
   */
  @NotNull
  ItemForestBuilder nextLevel();

  /**
   * The following rows go one level up.
   */
  @NotNull
  ItemForestBuilder prevLevel();
}
