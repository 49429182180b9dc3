package com.almworks.jira.structure.api.item;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves item identities to the item objects.
 */
public interface ItemResolver {
  /**
   * @return the item if it exists, is an instance of the class and is visible to the current user
   */
  @Nullable
  <T> T resolveItem(@Nullable ItemIdentity itemId, @NotNull Class<T> itemClass);

  /**
   * Like {@link #resolveItem} but without the access check.
   */
  @Nullable
  <T> T resolveUnchecked(@Nullable ItemIdentity itemId, @NotNull Class<T> itemClass);

  @Nullable
  default Object resolveUnchecked(@Nullable ItemIdentity itemId) {
    return resolveUnchecked(itemId, Object.class);
  }
}
