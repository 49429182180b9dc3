package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AdjustmentUtil {
  private AdjustmentUtil() {
  }

  /**
   * Makes the fragment refer to items owned by the structure: each item of a type that structures
   * own (generators, effectors, ...) is replaced by the structure's own item, a copy if the item
   * was used already.
   *
   * @param usedOwnedItems the owned items given out so far; the new ones are added
   * @param itemMapping gets each replaced item mapped to its replacement
   */
  @NotNull
  public static ItemForest getOwnedFragment(@NotNull ItemForest fragment, long structureId, @NotNull Set<ItemIdentity> usedOwnedItems,
    @NotNull Map<ItemIdentity, ItemIdentity> itemMapping, @NotNull ExtensionService.StructureItemTypes itemTypes)
    throws StructureException
  {
    Forest forest = fragment.getForest();
    Map<Long, StructureRow> rows = new HashMap<>();
    for (int i = 0; i < forest.size(); i++) {
      StructureRow row = fragment.getRow(forest.getRow(i));
      ItemIdentity itemId = row.getItemId();
      StructureItemType<?> type = itemTypes.getItemType(itemId.getItemType());
      if (type instanceof StructureOwnedItemType) {
        ItemIdentity owned = ((StructureOwnedItemType) type).getOwnedItem(itemId, structureId, usedOwnedItems.contains(itemId));
        usedOwnedItems.add(owned);
        itemMapping.put(itemId, owned);
        itemId = owned;
      }
      rows.put(row.getRowId(), SimpleRow.create(row.getRowId(), itemId, row.getSemantics(), null));
    }
    return ImmutableItemForest.of(forest, rows);
  }
}
