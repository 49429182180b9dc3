package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.error.StructureException;
import org.jetbrains.annotations.NotNull;

/**
 * An item type whose items belong to one structure.
 */
public interface StructureOwnedItemType {
  /**
   * @return the item owned by the structure: the item itself if it is owned by it (or a copy if
   * {@code copyIfSame}), else a copy made for the structure
   */
  ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException;
}
