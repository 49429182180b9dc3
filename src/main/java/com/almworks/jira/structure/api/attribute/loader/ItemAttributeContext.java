package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of calculating the value for an item.
 */
public interface ItemAttributeContext extends AttributeLoaderContext {
  @NotNull
  ItemIdentity getItemId();

  /**
   * @return the item object if it is of the class, else null
   */
  @Nullable
  <I> I getItem(@NotNull Class<I> itemClass);
}
