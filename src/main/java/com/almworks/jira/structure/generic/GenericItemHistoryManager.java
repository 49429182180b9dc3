package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent change history of generic items. Each record has its own synthetic id, separate from
 * the id of the item it describes.
 */
public interface GenericItemHistoryManager {

  /**
   * Add history records to persistent storage
   * @param records history records, must not be null
   */
  void addRecords(@NotNull List<GenericItemHistoryRecord> records);

  /**
   * Load history record corresponding to provided synthetic id
   * @param recordId synthetic id of history record
   * @return history record, or null if no record was found by provided id
   */
  @Nullable
  GenericItemHistoryRecord getRecord(@NotNull ItemIdentity recordId);

  /**
   * Batch load history records by synthetic id and pass them into consumer
   * @param recordIds synthetic ids of history records, must not be null
   * @param consumer record consumer, must not be null
   */
  void loadRecords(@NotNull Collection<ItemIdentity> recordIds, @NotNull Consumer<GenericItemHistoryRecord> consumer);

  /**
   * Load history records for generic items and pass them into consumer
   * @param genericItemIds ids of generic items, must not be null
   * @param consumer record consumer, must not be null
   */
  void loadRecordsForItems(
      @NotNull Collection<ItemIdentity> genericItemIds, @NotNull Consumer<GenericItemHistoryRecord> consumer
  );

  /**
   * Remove history records for generic items
   * @param genericItemIds ids of generic items, must not be null
   */
  void removeRecordsForItems(@NotNull Collection<ItemIdentity> genericItemIds);
}
