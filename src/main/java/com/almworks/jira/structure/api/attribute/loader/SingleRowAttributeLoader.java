package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates a value from the row itself.
 */
public interface SingleRowAttributeLoader<T> extends RowAttributeLoader<T> {
  /**
   * Called before loading values of the rows, to load what they need in bulk.
   */
  default void preload(@NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context) {
  }

  /**
   * @return the value, or null if this loader gives none for the row
   */
  @Nullable
  AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context);
}
