package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates a value from the item alone, so it is the same in every row and forest.
 */
public interface ItemAttributeLoader<T> extends AttributeLoader<T> {
  boolean isItemTypeSupported(@NotNull String itemType);

  /**
   * Called before loading values of the items, to load what they need in bulk; it may put it into
   * the context with {@link AttributeContext#putObject}.
   */
  default void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
  }

  /**
   * @return the value, or null if this loader gives none for the item
   */
  @Nullable
  AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context);
}
