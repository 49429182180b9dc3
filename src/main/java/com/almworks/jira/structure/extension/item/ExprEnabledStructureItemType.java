package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Collection;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item type whose items formulas can use: they read the items' fields, show them as text and
 * order them.
 */
public interface ExprEnabledStructureItemType<T> {
  /**
   * @return the value of the item's field; undefined if the item has no such field
   */
  ExprValue getField(@NotNull ItemIdentity itemId, @NotNull T item, @NotNull String field, ExprFieldContext context);

  /**
   * @return the item as text, or null
   */
  @Nullable
  String getDisplayText(@NotNull T item);

  /**
   * Gives the field of many items at once, for the fields that the type reads in bulk.
   *
   * @return false if the type does not read the field in bulk, so it is read item by item
   */
  default boolean bulkGetField(@NotNull Collection<ItemIdentity> itemIdentities, @NotNull String field,
    @NotNull ExprFieldContext context, @NotNull BiConsumer<ItemIdentity, ExprValue> consumer)
  {
    return false;
  }

  /**
   * @return the key that orders items of the type, or null to order them by their text
   */
  @Nullable
  default ComparableTuple getOrder(@NotNull T item) {
    return null;
  }
}
