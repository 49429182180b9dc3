package com.almworks.jira.structure.api.item;

import org.jetbrains.annotations.NotNull;

/**
 * Assigns compact persistent int ids to item type keys.
 */
public interface ItemTypeRegistry {
  int getOrCreateTypeId(@NotNull String itemType);

  @NotNull
  String getTypeKey(int typeId) throws ItemTypeNotFoundException;
}
