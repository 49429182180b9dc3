/*
 * Stores generic items as Active Objects rows holding name, owning structure, description,
 * parameters as JSON and an integer type id. Single reads go through a cache keyed by numeric id
 * whose value pairs the item with its stored type id, or is empty when no row exists. Callers name
 * an item by type key plus id, and every lookup compares that key with the one resolved from the
 * stored type id, so an id asked for under another type is treated as missing. Create, update,
 * restore and a successful delete each invalidate the cached entry and report the identity to the
 * item tracker. Create, restore and update (unless told otherwise) also add a history record,
 * while bulk loading skips the cache and streams rows in chunks.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.db.GenericItemAO;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.error.StructureErrors.CREATE_ITEM_FAILED;
import static com.almworks.jira.structure.api.error.StructureErrors.INVALID_PARAMETER;
import static com.almworks.jira.structure.api.error.StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.util.StructureUtil.defaultMapper;
import static com.almworks.jira.structure.api.util.StructureUtil.fromJson;
import static com.almworks.jira.structure.api.util.StructureUtil.toJson;
import static com.almworks.jira.structure.util.Util.forEachChunk;
import static com.almworks.structure.commons.db.AOHelper.save;
import static com.almworks.structure.commons.platform.CommonCacheSettings.slowlyExpiring;
import static com.almworks.structure.commons.util.CommonUtil.toInt;

/**
 * Stores generic items in AO. Caches items together with their type id.
 */
public class AOBasedGenericItemManager extends LifecycleAwareComponent implements GenericItemManager, GenericItemService, CachingComponent {
  private final AOHelper myActiveObjects;
  private final ItemTracker myItemTracker;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ExtensionService myExtensionService;
  private final StructureManager myStructureManager;
  private final StructureDatabaseProvider myDbProvider;
  private final GenericItemHistoryManager myGenericItemHistoryManager;
  /**
   * The loader returns Option.none for a missing row, so absence is stored as a value rather than
   * as null.
   */
  private final Cache<Long, Option<TypedGenericItem>> myCache;
  /**
   * Built on first use; selects each distinct type id column value in the generic item table, for
   * getKnownItemTypes.
   */
  private final StrongLazyReference<String> myItemTypesSql;
  // maximum number of items to load to memory from AO at once
  private final int myChunkSize = DarkFeatures.getInteger("structure.genericItemManager.chunkSize", 1000);


  public AOBasedGenericItemManager(AOHelper activeObjects, ItemTracker itemTracker,
      ItemTypeRegistry itemTypeRegistry, SyncToolsFactory syncToolsFactory, ExtensionService extensionService,
      StructureManager structureManager, StructureDatabaseProvider dbProvider, GenericItemHistoryManager genericItemHistoryManager) {
    myActiveObjects = activeObjects;
    myItemTracker = itemTracker;
    myItemTypeRegistry = itemTypeRegistry;
    myExtensionService = extensionService;
    myStructureManager = structureManager;
    myDbProvider = dbProvider;
    myGenericItemHistoryManager = genericItemHistoryManager;

    // Misses are filled by loadTypedGenericItem, and the entry lifetime comes from the named
    // timeout setting.
    myCache = syncToolsFactory.getCache("genericItem", slowlyExpiring("structure.genericItem.cache.timeout"),
        this::loadTypedGenericItem);

    // The two placeholders receive the type id column name and the table of the generic item
    // entity.
    myItemTypesSql = myActiveObjects.sql("SELECT DISTINCT %s FROM %s", new Object[]{"C_TYPE_ID", GenericItemAO.class});
  }

  @NotNull
  @Override
  public ItemIdentity createItem(@NotNull String itemType, @NotNull GenericItem genericItem) throws StructureException {
    check();
    // A type key counts as supported only when the extension service resolves it to a
    // GenericItemType, so an unknown key fails here before a type id or row is created.
    if (!isItemTypeSupported(itemType)) {
      throw CREATE_ITEM_FAILED.withMessage("Generic item type '" + itemType + "' is not supported");
    }
    // Registers the type key if it has no id yet, so the stored integer can later be resolved back
    // with getTypeKey.
    int typeId = myItemTypeRegistry.getOrCreateTypeId(itemType);
    long id = myActiveObjects.create(GenericItemAO.class,
        new DBParam("C_NAME", genericItem.getName()),
        new DBParam("C_OWNING_STRUCTURE", genericItem.getOwningStructure()),
        new DBParam("C_DESCRIPTION", genericItem.getDescription()),
        new DBParam("C_PARAMETERS", serializeParameters(genericItem.getParameters())),
        new DBParam("C_TYPE_ID", typeId)).getID();

    ItemIdentity itemId = ItemIdentity.longId(itemType, id);
    // A null old item makes the history record a creation.
    recordChange(itemId, genericItem, null);
    // Drops any entry already cached for this id, such as an Option.none cached by an earlier
    // lookup.
    myCache.invalidate(id);
    myItemTracker.recordChange(itemId);
    return itemId;
  }

  @Nullable
  @Override
  public GenericItem getItem(@NotNull ItemIdentity itemId) {
    check();
    // String-based identities are never stored here, so they resolve to no item.
    if (!itemId.isLongId())
      return null;

    try {
      Option<TypedGenericItem> option = myCache.get(itemId.getLongId());
      if (option.isEmpty()) {
        return null;
      }

      // For example, a row stored with the type id of key A, requested with key B, yields null
      // just as a missing row does.
      if (!itemId.getItemType().equals(getTypeKey(option.get().getTypeId()))) {
        return null;
      }
      return option.get().getGenericItem();
    } catch (Cache.LoadException e) {
      // Failures inside the cache loader surface as an unchecked storage exception.
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * Loads many items without the cache: ids are cut into chunks of myChunkSize (1000 unless the
   * dark feature overrides it), so 2500 ids give queries for 1000, 1000 and 500 rows. Each
   * streamed row is rebuilt into an identity from its stored type key and id, and the consumer
   * sees it only if that identity is in the requested set, so an id requested under the wrong type
   * is skipped silently.
   */
  public void loadItems(@NotNull Set<ItemIdentity> itemIds, @NotNull BiConsumer<ItemIdentity, GenericItem> consumer) {
    check();
    // we must pass a consistent mapper or we unnecessary get different objects when parsing the same json
    ObjectMapper objectMapper = defaultMapper();
    List<Integer> idList = itemIds.stream().map(itemId -> toInt(itemId.getLongId())).collect(Collectors.toList());
    forEachChunk(idList, myChunkSize,
        chunk -> streamGenericItems(chunk, objectMapper,
            (itemId, genericItem) -> {
              if (itemIds.contains(itemId)) {
                consumer.accept(itemId, genericItem);
              }
            }));
  }

  @Override
  public void updateItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem) throws StructureException {
    updateItem(itemId, genericItem, true);
  }

  /**
   * recordChange is false only when getOwnedItem attaches an owner, so that step leaves no history
   * record.
   */
  private void updateItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem, boolean recordChange) throws StructureException {
    check();
    checkItemId(itemId);
    GenericItemAO ao = myActiveObjects.get(GenericItemAO.class, toInt(itemId.getLongId()));
    // A missing row and a row of another type give the same error, so callers cannot tell the two
    // apart.
    if (ao == null || !itemId.getItemType().equals(getTypeKey(ao.getTypeId()))) {
      throw ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage("Cannot find item #" + itemId + " or it is not accessible");
    }
    // The old state is read before the setters run so the history record can hold both versions.
    GenericItem oldItem = toGenericItem(ao);
    ao.setName(genericItem.getName());
    ao.setOwningStructure(genericItem.getOwningStructure());
    ao.setDescription(genericItem.getDescription());
    // A null or empty parameter map is stored as a null column.
    ao.setParameters(serializeParameters(genericItem.getParameters()));
    save(ao);
    if (recordChange) {
      recordChange(itemId, genericItem, oldItem);
    }
    myCache.invalidate(itemId.getLongId());
    myItemTracker.recordChange(itemId);
  }

  @Override
  public void deleteItem(@NotNull ItemIdentity itemId) throws StructureException {
    check();
    checkItemId(itemId);
    long id = itemId.getLongId();
    GenericItemAO existing = myActiveObjects.get(GenericItemAO.class, toInt(id));
    // Deletion is a no-op when the row is absent or belongs to another type; no history record is
    // written on delete.
    if (existing != null && itemId.getItemType().equals(getTypeKey(existing.getTypeId()))) {
      // Cache and tracker are touched only when the statement actually removed a row.
      if (myActiveObjects.deleteWithSQL(GenericItemAO.class, myActiveObjects.idEquals(), toInt(id)) > 0) {
        myCache.invalidate(id);
        myItemTracker.recordChange(itemId);
      }
    }
  }

  @NotNull
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException {
    if (itemId.isLongId()) {
      GenericItem item = getItem(itemId);
      if (item != null) {
        GenericItem associated = GenericItem.copy(item).setOwningStructure(structureId).build();
        if (item.getOwningStructure() == null) {
          updateItem(itemId, associated, false);
        } else if (copyIfSame || !Objects.equals(item.getOwningStructure(), structureId)) {
          return createItem(itemId.getItemType(), associated);
        }
      }
    }
    return itemId;
  }

  @Override
  public boolean isVisible(@NotNull GenericItem item, @Nullable ApplicationUser user) {
    // An unowned item is visible to everyone; otherwise the user needs at least VIEW on the owning
    // structure.
    return item.getOwningStructure() == null || myStructureManager.getStructurePermission(item.getOwningStructure(), user).includes(PermissionLevel.VIEW);
  }

  public Set<String> getKnownItemTypes() {
    try {
      Set<String> typeIds = new HashSet<>();
      try (Connection connection = myActiveObjects.getConnection();
           PreparedStatement st = myDbProvider.preparedStatement(connection, myItemTypesSql.get())) {
        try (ResultSet rs = myDbProvider.setParametersAndExecuteQuery(st)) {
          while (rs.next()) {
            // Each distinct stored type id is mapped back to its type key.
            typeIds.add(getTypeKey(rs.getInt(1)));
          }
        }
      }
      return typeIds;
    } catch (SQLException e) {
      // SQL failures are rethrown as an unchecked storage exception.
      throw new StorageSubsystemException(e);
    }
  }

  @NotNull
  public ItemIdentity restoreItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem) throws StructureException {
    check();
    checkItemId(itemId);
    int typeId = myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType());
    long id = myActiveObjects.createWithID(GenericItemAO.class, toInt(itemId.getLongId()),
        new DBParam("C_NAME", genericItem.getName()),
        new DBParam("C_OWNING_STRUCTURE", genericItem.getOwningStructure()),
        new DBParam("C_DESCRIPTION", genericItem.getDescription()),
        new DBParam("C_PARAMETERS", serializeParameters(genericItem.getParameters())),
        new DBParam("C_TYPE_ID", typeId));
    ItemIdentity restoredItemId = ItemIdentity.longId(itemId.getItemType(), id);
    recordChange(restoredItemId, genericItem, null);
    myCache.invalidate(id);
    myItemTracker.recordChange(restoredItemId);
    return restoredItemId;
  }

  private void checkItemId(ItemIdentity itemId) throws StructureException {
    if (!itemId.isLongId()) {
      throw INVALID_PARAMETER.withMessage(itemId + " is not a long ID");
    }
  }

  private String getTypeKey(int typeId) {
    return myItemTypeRegistry.getTypeKey(typeId);
  }

  private boolean isItemTypeSupported(String itemType) {
    return myExtensionService.getStructureItemTypes().getItemType(itemType) instanceof GenericItemType;
  }

  @Nullable
  private String serializeParameters(@Nullable Map<?, ?> parameters) {
    // Null and empty maps both become null, so neither case stores an empty JSON object.
    return parameters != null && !parameters.isEmpty() ? toJson(parameters) : null;
  }

  private void recordChange(@NotNull ItemIdentity itemId, @NotNull GenericItem newItem, @Nullable GenericItem oldItem) {
    // The author is the current Structure user key, and the time is wall-clock milliseconds.
    String authorKey = StructureAuth.getUserKey();
    long timestamp = System.currentTimeMillis();
    boolean isCreate = oldItem == null;
    GenericItemHistoryRecord record = new GenericItemHistoryRecord(null, itemId, newItem, oldItem, authorKey, timestamp, isCreate);
    myGenericItemHistoryManager.addRecords(Collections.singletonList(record));
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // no user-specific caches
  }

  @NotNull
  private Option<TypedGenericItem> loadTypedGenericItem(@NotNull Long key) {
    GenericItemAO ao = myActiveObjects.get(GenericItemAO.class, CommonUtil.toInt(key));
    if (ao == null) {
      return Option.none();
    }
    return Option.some(new TypedGenericItem(toGenericItem(ao), ao.getTypeId()));
  }

  private void streamGenericItems(List<Integer> ids, ObjectMapper mapper, BiConsumer<ItemIdentity, GenericItem> consumer) {
    // Each streamed entity is cast to the generic item entity, and all rows share the caller's
    // mapper.
    myActiveObjects.stream(GenericItemAO.class,
        (EntityStreamCallback<RawEntity<?>, ?>) entity -> {
          GenericItemAO ao = (GenericItemAO) entity;
          String itemType = getTypeKey(ao.getTypeId());
          consumer.accept(ItemIdentity.longId(itemType, ao.getID()), toGenericItem(ao, mapper));
        },
        AOHelper.whereIn("ID", ids));
  }

  /**
   * consider using {@link #toGenericItem(GenericItemAO, ObjectMapper)} to reuse a mapper between multiple objects
   */
  public GenericItem toGenericItem(@NotNull GenericItemAO ao) {
    return toGenericItem(ao, defaultMapper());
  }

  /**
   * Copies the columns into a new GenericItem, parsing the parameters column from JSON with the
   * given mapper.
   */
  public GenericItem toGenericItem(@NotNull GenericItemAO ao, @NotNull ObjectMapper objectMapper) {
    return GenericItem.named(ao.getName())
        .setOwningStructure(ao.getOwningStructure())
        .setDescription(ao.getDescription())
        .setParameters(fromJson(ao.getParameters(), objectMapper))
        .build();
  }

  /**
   * Cached value that keeps the stored type id beside the item, so getItem can check the requested
   * type without another query.
   */
  private static class TypedGenericItem {
    private final GenericItem myGenericItem;
    private final int myTypeId;

    TypedGenericItem(GenericItem genericItem, int typeId) {
      myGenericItem = genericItem;
      myTypeId = typeId;
    }

    GenericItem getGenericItem() {
      return myGenericItem;
    }

    public int getTypeId() {
      return myTypeId;
    }
  }
}
