/*
 * Stores and reads change-history records of generic items through Active Objects, and keeps a
 * cache of single records keyed by record identity. addRecords writes one row per record. In a
 * finally block it then drops the cache entries for the new record ids and reports both the
 * changed items and the new record identities to the item tracker. Reads go either through the
 * cache (getRecord, and loadRecords for ids already cached) or through chunked queries ordered by
 * timestamp, and toGenericItemHistoryRecord turns each row back into a record. Removal deletes
 * rows by type id and long id in chunks, then empties the whole cache.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.GenericItemHistoryRecordAO;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericItemHistoryManagerImpl extends LifecycleAwareComponent implements CachingComponent, GenericItemHistoryManager {
  private static final Logger logger = LoggerFactory.getLogger(GenericItemHistoryManagerImpl.class);

  private final AOHelper myActiveObjects;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ItemTracker myItemTracker;

  /**
   * Chunk size for the IN-clause queries and deletes. It is read once, when the component is
   * built, and defaults to 1000.
   */
  private final int myChunkSize = DarkFeatures.getInteger("structure.genericItemHistory.chunkSize", 1000);

  /**
   * loadRecord returns Optional.empty() for an id that is not a history record or has no row. A
   * miss is therefore a cached value rather than a null.
   */
  private final Cache<ItemIdentity, Optional<GenericItemHistoryRecord>> myRecordsCache;

  public GenericItemHistoryManagerImpl(AOHelper activeObjects, ItemTypeRegistry itemTypeRegistry, ItemTracker itemTracker,
                                       SyncToolsFactory syncToolsFactory) {
    myActiveObjects = activeObjects;
    myItemTypeRegistry = itemTypeRegistry;
    myItemTracker = itemTracker;
    // Keys that are not in the cache are loaded through loadRecord.
    myRecordsCache = syncToolsFactory.getCache(
        "genericItemRecord",
        CommonCacheSettings.slowlyExpiring("structure.genericItemRecord.cache.timeout"),
        key -> loadRecord(key)
    );
  }

  @Override
  public void addRecords(@NotNull List<GenericItemHistoryRecord> records) {
    check();
    Set<ItemIdentity> changedItems = new HashSet<>();
    List<ItemIdentity> changedRecords = new ArrayList<>();
    // If a write throws StorageSubsystemException, the loop stops and the exception is logged, not
    // rethrown. Records written before the failure are still invalidated and reported in the
    // finally block.
    try {
      for (GenericItemHistoryRecord record : records) {
        int recordId = createItem(record);

        ItemIdentity itemId = record.getItemId();
        changedItems.add(itemId);
        // The new row's database id becomes the record identity. loadRecord later reads that
        // identity back with isMemoChangeHistoryGroup and getLongId.
        changedRecords.add(CoreIdentities.memoChangeHistoryGroup(recordId));
      }
    } catch (StorageSubsystemException ex) {
      logger.warn("Cannot write generic item history records", ex);
    } finally {
      // Invalidation is needed because an earlier lookup of this id may have cached an empty
      // Optional.
      changedRecords.forEach(myRecordsCache::invalidate);
      myItemTracker.recordChanges(changedItems);
      myItemTracker.recordChanges(changedRecords);
    }
  }

  private int createItem(@NotNull GenericItemHistoryRecord record) throws StorageSubsystemException {
    // The item type key is stored as a numeric type id, created if absent.
    // toGenericItemHistoryRecord maps it back with getTypeKey.
    int typeId = myItemTypeRegistry.getOrCreateTypeId(record.getItemId().getItemType());
    long longId = record.getItemId().getLongId();

    GenericItem oldItem = record.getOldItem();
    GenericItem newItem = record.getNewItem();
    // The old-item columns are all null when the record has no old item. On reading, a blank old
    // name is taken to mean there was no old item.
    DBParam[] params = {
        new DBParam("C_LONG_ID", longId),
        new DBParam("C_TYPE_ID", typeId),
        new DBParam("C_OLD_NAME", oldItem == null ? null : oldItem.getName()),
        new DBParam("C_OLD_DESCRIPTION", oldItem == null ? null : oldItem.getDescription()),
        new DBParam("C_OLD_PARAMETERS", oldItem == null ? null : serializeParameters(oldItem.getParameters())),
        new DBParam("C_NEW_NAME", newItem.getName()),
        new DBParam("C_NEW_DESCRIPTION", newItem.getDescription()),
        new DBParam("C_NEW_PARAMETERS", serializeParameters(newItem.getParameters())),
        new DBParam("C_AUTHOR", record.getAuthorKey()),
        new DBParam("C_TIMESTAMP", record.getTimestamp()),
        new DBParam("C_CREATE", record.isCreate()),
    };
    return myActiveObjects.create(GenericItemHistoryRecordAO.class, params).getID();
  }

  @Nullable
  private String serializeParameters(@Nullable Map<?, ?> parameters) {
    // Null and empty parameter maps are both stored as a null column.
    return parameters == null || parameters.isEmpty() ? null : StructureUtil.toJson(parameters);
  }

  @Override
  @Nullable
  public GenericItemHistoryRecord getRecord(@NotNull ItemIdentity recordId) {

    try {
      // A cache load failure is rethrown as StorageSubsystemException. A record that is not found
      // gives null.
      return myRecordsCache.get(recordId).orElse(null);
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e);
    }
  }

  private Optional<GenericItemHistoryRecord> loadRecord(@NotNull ItemIdentity itemId) {
    // Identities of any other kind give an empty result without querying the database.
    if (!CoreIdentities.isMemoChangeHistoryGroup(itemId)) {
      return Optional.empty();
    }
    GenericItemHistoryRecordAO ao = myActiveObjects.get(GenericItemHistoryRecordAO.class, CommonUtil.toInt(itemId.getLongId()));
    return ao == null ? Optional.empty() : Optional.of(toGenericItemHistoryRecord(ao));
  }

  @Override
  public void loadRecords(@NotNull Collection<ItemIdentity> recordIds, @NotNull Consumer<GenericItemHistoryRecord> consumer) {
    List<ItemIdentity> filteredItemIds = new ArrayList<>();
    for (ItemIdentity itemId : recordIds) {
      if (!CoreIdentities.isMemoChangeHistoryGroup(itemId)) {
        continue;
      }

      // Cached ids are served one at a time through getRecord, and only uncached ids go into the
      // batched query. So cached records reach the consumer first, and rows loaded by the query
      // are not put into the cache.
      if (myRecordsCache.containsKey(itemId)) {
        GenericItemHistoryRecord record = getRecord(itemId);
        if (record != null) {
          consumer.accept(record);
        }
      } else {
        filteredItemIds.add(itemId);
      }
    }
    loadAllChunks(filteredItemIds, consumer, chunk ->
        new AOHelper.Where[]{AOHelper.whereIn("ID", Lists.transform(chunk, id -> CommonUtil.toInt(id.getLongId())))});
  }


  private void loadAllChunks(List<ItemIdentity> input, Consumer<GenericItemHistoryRecord> consumer,
                             Function<List<ItemIdentity>, AOHelper.Where[]> conditionFunction) {
    EntityStreamCallback<GenericItemHistoryRecordAO, Integer> callback = ao -> {
      GenericItemHistoryRecord record = toGenericItemHistoryRecord(ao);
      consumer.accept(record);
    };
    Util.forEachChunk(input, myChunkSize, chunk -> {
      // Sorting happens within each chunk only. With more ids than myChunkSize, the timestamp
      // order restarts at every chunk.
      Query query = myActiveObjects.selectWhere(GenericItemHistoryRecordAO.class, true, conditionFunction.apply(chunk));
      query.setOrderClause("C_TIMESTAMP");
      myActiveObjects.stream(GenericItemHistoryRecordAO.class, query, callback);
    });
  }



  @Override
  public void loadRecordsForItems(@NotNull Collection<ItemIdentity> genericItemIds, @NotNull Consumer<GenericItemHistoryRecord> consumer) {
    // Rows keep the type id and the long id in separate columns. Each item type therefore gets its
    // own queries: one type-id condition plus an IN over the long ids of that type.
    Map<String, List<ItemIdentity>> groupedIds = genericItemIds.stream().collect(Collectors.groupingBy(ItemIdentity::getItemType));
    groupedIds.forEach((itemType, itemIds) -> {
      int typeId = myItemTypeRegistry.getOrCreateTypeId(itemType);
      loadAllChunks(itemIds, consumer,
          chunk -> new AOHelper.Where[]{AOHelper.whereEq("C_TYPE_ID", typeId),
              AOHelper.whereIn("C_LONG_ID", Lists.transform(chunk, ItemIdentity::getLongId))});
    });
  }

  @Override
  public void removeRecordsForItems(@NotNull Collection<ItemIdentity> genericItemIds) {
    Map<String, List<ItemIdentity>> grouped = genericItemIds.stream().collect(Collectors.groupingBy(ItemIdentity::getItemType));
    grouped.forEach((itemType, itemIds) -> {
      int typeId = myItemTypeRegistry.getOrCreateTypeId(itemType);
      Util.forEachChunk(itemIds, myChunkSize, chunk -> {
        myActiveObjects.delete(
            GenericItemHistoryRecordAO.class,
            AOHelper.whereEq("C_TYPE_ID", typeId),
            AOHelper.whereIn("C_LONG_ID", Lists.transform(chunk, ItemIdentity::getLongId))
        );
      });
    });
    // Cache keys are record identities, not item identities, so the affected entries cannot be
    // picked out and the whole cache is cleared.
    myRecordsCache.invalidateAll();
  }

  private GenericItemHistoryRecord toGenericItemHistoryRecord(GenericItemHistoryRecordAO ao) {
    String itemType = myItemTypeRegistry.getTypeKey(ao.getTypeId());
    // A blank old name means no old item, matching the null columns that createItem writes when
    // the old item is absent.
    GenericItem oldItem = StringUtils.isBlank(ao.getOldName()) ? null : GenericItem.named(ao.getOldName())
        .setDescription(ao.getOldDescription())
        .setParameters(StructureUtil.fromJson(ao.getOldParameters()))
        .build();
    GenericItem newItem = GenericItem.named(ao.getNewName())
        .setDescription(ao.getNewDescription())
        .setParameters(StructureUtil.fromJson(ao.getNewParameters()))
        .build();

    // The row ID becomes the record id, and the item identity is rebuilt from the type key and the
    // stored long id.
    return new GenericItemHistoryRecord((long) ao.getID(), ItemIdentity.longId(itemType, ao.getItemLongId()), newItem, oldItem,
        ao.getAuthorKey(), ao.getTimestamp(), ao.isCreate());
  }

  @Override
  public void clearCaches() {
    myRecordsCache.invalidateAll();
  }

  /**
   * Nothing is cached per user, so there is nothing to clear here.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // No-op
  }
}
