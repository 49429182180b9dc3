package com.almworks.jira.structure.api.item.generic;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores generic items.
 */
public interface GenericItemManager {
  @NotNull
  ItemIdentity createItem(@NotNull String itemType, @NotNull GenericItem genericItem) throws StructureException;

  /**
   * @return the item, or null if there is no item of that type with the id
   */
  @Nullable
  GenericItem getItem(@NotNull ItemIdentity itemId);

  void updateItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem) throws StructureException;

  void deleteItem(@NotNull ItemIdentity itemId) throws StructureException;

  /**
   * An item owned by a structure is visible to those who may view that structure; others to all.
   */
  boolean isVisible(@NotNull GenericItem item, @Nullable ApplicationUser user);
}
