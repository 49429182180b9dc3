package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the values of a row's children from the row's value, which is calculated first.
 */
public interface PropagateAttributeLoader<T> extends RowAttributeLoader<T> {
  /**
   * @return the function that gives each child its value, or null if the children get none
   */
  @Nullable
  BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(@NotNull AttributeValue<T> parentValue,
    @NotNull PropagateAttributeContext.Parent context);

  /**
   * @return true if the super root, the parent of the top-level rows, gets a value too
   */
  default boolean isLoadingSuperRoot() {
    return false;
  }
}
