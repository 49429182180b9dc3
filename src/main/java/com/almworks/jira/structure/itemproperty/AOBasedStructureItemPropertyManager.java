/*
 * Stores per-item string properties in an Active Objects table keyed by one composite string, with
 * a read-through cache in front of single-key reads. Each PropertyKey is turned into that string
 * by serializeKey, and bulk reads parse it back with deserializeKey while streaming rows. Single
 * reads go through the cache, whose loader is the inner StructureItemPropertyIO. Writes and
 * deletes go straight to the database through that same object, then invalidate the affected cache
 * entry and record the item as changed. Bulk deletion by structure clears the whole cache.
 */
package com.almworks.jira.structure.itemproperty;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.db.StructureItemPropertyAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class AOBasedStructureItemPropertyManager implements StructureItemPropertyManager, CachingComponent {
  /**
   * This character is used as a key separator when serializing {@link StructureItemPropertyManager.PropertyKey}.
   */
  private static final char KEY_SEPARATOR = '|';

  private final AOHelper myHelper;

  private final ItemTypeRegistry myItemTypeRegistry;

  private final @NotNull ItemTracker myItemTracker;

  private final StructureItemPropertyIO myIO;

  /**
   * Maps serialized keys to Option values, so a missing row is cached as none rather than reloaded
   * on every read.
   */
  private final Cache<String, Option<String>> myItemPropertyCache;

  private final ConsiderateLogger myLogger;

  /**
   * Number of keys per delete statement in deleteAllProperties, read once per instance from a dark
   * feature with a default of 128.
   */
  private final int myDeletionChunkSize = DarkFeatures.getInteger("structure.itemProperties.delete.chunkSize", 128);

  public AOBasedStructureItemPropertyManager(AOHelper helper, SyncToolsFactory syncToolsFactory, ItemTypeRegistry itemTypeRegistry, @NotNull ItemTracker itemTracker) {
    myHelper = helper;
    myItemTypeRegistry = itemTypeRegistry;
    myItemTracker = itemTracker;

    // Created before the cache because it is passed in as the cache's loader; as an inner class it
    // reads myHelper, which is already set by this point.
    this.myIO = new StructureItemPropertyIO();

    CommonCacheSettings cacheSettings = CommonCacheSettings.moderatelyExpiring("structure.itemproperties.cache.timeout");
    myItemPropertyCache = syncToolsFactory.getCache("structure-item-properties", cacheSettings, myIO);

    myLogger = new ConsiderateLogger(LoggerFactory.getLogger(StructureItemPropertyManager.class));
  }

  @Override
  public void deleteProperty(@NotNull PropertyKey key) {
    try {
      myIO.delete(key);
    } finally {
      // Runs in finally so the cache entry is dropped and the item change recorded even if the
      // database delete throws.
      myItemPropertyCache.invalidate(serializeKey(key));
      myItemTracker.recordChange(key.getItemId());
    }
  }

  @Override
  public void deleteAllProperties(long structureId) {
    try {
      myIO.deleteAllProperties(structureId);
    } finally {
      // Cache keys are serialized strings, so the entries for one structure are not picked out;
      // the whole cache is cleared instead.
      myItemPropertyCache.invalidateAll();
    }
  }

  @Override
  @Nullable
  public String getProperty(@NotNull PropertyKey key) {
    try {
      // On a miss the cache calls load; an absent row yields none, which getOrNull turns into
      // null.
      return myItemPropertyCache.get(serializeKey(key)).getOrNull();
    } catch (Cache.LoadException e) {
      // A load failure is logged and reported as null, the same result as a missing property.
      String keyString = serializeKey(key);
      myLogger.warn(keyString, "Error getting value for key " + keyString);
      return null;
    }
  }

  @Override
  public void updateProperty(@NotNull PropertyKey key, @Nullable String value) {
    try {
      myIO.update(key, value);
    } finally {
      // Invalidation follows the write so the next read reloads the new value; it also runs if the
      // write throws.
      myItemPropertyCache.invalidate(serializeKey(key));
      myItemTracker.recordChange(key.getItemId());
    }
  }

  @NotNull
  @Override
  public Map<PropertyKey, String> getAllProperties() {
    return myIO.getAllProperties();
  }

  @NotNull
  @Override
  public Map<PropertyKey, String> getAllProperties(long structureId) {
    return myIO.getAllProperties(structureId);
  }


  @Override
  public void clearCaches() {
    myItemPropertyCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // we use global caches only here
  }

  @Override
  public void streamProperties(@NotNull BiConsumer<PropertyKey, String> consumer) {
    myIO.streamProperties(consumer);
  }

  /**
   * Does all database work for the manager and serves as the cache loader, mapping a serialized
   * key to the row's value or to none.
   */
  private class StructureItemPropertyIO implements Cache.Loader<String, Option<String>> {
    @NotNull
    @Override
    public Option<String> load(@NotNull String key) throws Exception {
      StructureItemPropertyAO itemPropertyAO = myHelper.get(StructureItemPropertyAO.class, key);

      if (itemPropertyAO == null) {
        return Option.none(String.class);
      }

      return Option.some(itemPropertyAO.getValue());
    }

    /**
     * Will either set value to the given string. Or it will delete the row if value is null or blank
     * @param key key for the row
     * @param value value to set for the key
     */
    public void update(@NotNull PropertyKey key, @Nullable String value) {
      String keyString = serializeKey(key);

      // A null, empty or whitespace-only value removes the row instead of storing it; delete
      // relies on this by passing an empty string.
      if (StringUtils.isBlank(value)) {
        myHelper.delete(StructureItemPropertyAO.class, AOHelper.whereEq("C_COMPOSITE_KEY", keyString));
      } else {
        // Looks up the row by its serialized key: an existing row is updated in place, otherwise a
        // new row is inserted.
        StructureItemPropertyAO property = myHelper.get(StructureItemPropertyAO.class, keyString);

        if (property != null) {
          property.setValue(value);
          AOHelper.save(property);
        } else {
          try {
            myHelper.create(StructureItemPropertyAO.class,
                    new DBParam("C_COMPOSITE_KEY", keyString),
                    new DBParam("C_VALUE", value));
          } catch (Exception e) {
            // A constraint violation on insert is logged at info level and the call returns
            // normally; any other exception is rethrown.
            if (AOUtil.isConstraintViolationException(e))
              myLogger.info(keyString, "Caught ConstraintViolationException during StructureItemProperty update. Key: " + keyString);
            else
              throw e;
          }
        }
      }
    }

    public void delete(@NotNull PropertyKey key) {
      update(key, "");
    }

    public void deleteAllProperties(long structureId) {
      List<String> keys = new ArrayList<>();
      // Streams every row and keeps the raw key strings whose parsed structure id matches; keys
      // that fail to parse are logged and skipped.
      myHelper.stream(StructureItemPropertyAO.class, property -> {
        PropertyKey key = deserializeKeyOrNull(property.getKey());

        if (key != null && key.getStructureId() == structureId) {
          keys.add(property.getKey());
        }
      });

      // Each IN list holds at most myDeletionChunkSize keys, e.g. 300 keys with chunk size 128
      // give the ranges 0-128, 128-256 and 256-300.
      for (int chunkStart = 0; chunkStart < keys.size();) {
        int chunkEnd = Math.min(chunkStart + myDeletionChunkSize, keys.size());

        List<String> chunk = keys.subList(chunkStart, chunkEnd);

        myHelper.delete(StructureItemPropertyAO.class, AOHelper.whereIn("C_COMPOSITE_KEY", chunk));

        chunkStart = chunkEnd;
      }
    }

    @NotNull
    public Map<PropertyKey, String> getAllProperties() {
      // Accepts every key that parses.
      return getAllProperties(key -> true);
    }

    @NotNull
    public Map<StructureItemPropertyManager.PropertyKey, String> getAllProperties(long structureId) {
      return getAllProperties(key -> structureId == key.getStructureId());
    }

    public void streamProperties(BiConsumer<PropertyKey, String> consumer) {
      // Hands every row to the consumer, with its key parsed by deserializeKeyOrNull.
      myHelper.stream(StructureItemPropertyAO.class, item -> {
        PropertyKey key = deserializeKeyOrNull(item.getKey());
        consumer.accept(key, item.getValue());
      });
    }

    @NotNull
    private Map<PropertyKey, String> getAllProperties(Predicate<PropertyKey> predicate) {
      Map<PropertyKey, String> result = new HashMap<>();

      // Rows whose keys fail to parse are logged and left out of the map.
      myHelper.stream(StructureItemPropertyAO.class, item -> {
        PropertyKey key = deserializeKeyOrNull(item.getKey());

        // Only keys accepted by the predicate are collected
        if (key != null && predicate.test(key)) {
          result.put(key, item.getValue());
        }
      });

      return result;
    }
  }

  @NotNull
  private String serializeKey(PropertyKey key) {
    ItemIdentity itemId = key.getItemId();

    String itemType = itemId.getItemType();
    // The item type is stored as its numeric registry id rather than its type name.
    int typeId = myItemTypeRegistry.getOrCreateTypeId(itemType);

    // A string id gets an extra leading separator, which is how deserializeKey tells it apart from
    // a long id.
    String itemIdString = itemId.isLongId() ?
            String.valueOf(itemId.getLongId()) :
            KEY_SEPARATOR + itemId.getStringId();

    // E.g. structure 776, type id 3 and long id 12345 with name FieldName give
    // "776|3|12345|FieldName"; string id ABC-1 gives "776|3||ABC-1|FieldName".
    return Joiner.on(KEY_SEPARATOR).join(key.getStructureId(), typeId, itemIdString, key.getPropertyName());
  }

  @NotNull
  private PropertyKey deserializeKey(@NotNull String data) throws IllegalArgumentException {
    int structureIdSeparatorIndex = data.indexOf(KEY_SEPARATOR);
    int typeIdSeparatorIndex = data.indexOf(KEY_SEPARATOR, structureIdSeparatorIndex + 1);

    // Requires at least two separators with something after the second; otherwise the charAt below
    // would run past the end.
    if (structureIdSeparatorIndex == -1 || typeIdSeparatorIndex == -1 ||
            typeIdSeparatorIndex == data.length() - 1) {
      throw new IllegalArgumentException(data);
    }

    boolean isStringId = (data.charAt(typeIdSeparatorIndex + 1) == KEY_SEPARATOR);

    // Omit the second '|' when itemId is of string type. E.g. "776|3|12345|FieldName" has issueId: "12345"
    // "776|3||JIRAPROJECT-123|FieldName" has issueId "JIRAPROJECT-123" otherwise
    if (isStringId) {
      typeIdSeparatorIndex++;
    }

    // The item id ends at the next separator; everything after it is the property name, which may
    // itself contain separators.
    int itemIdSeparatorIndex = data.indexOf(KEY_SEPARATOR, typeIdSeparatorIndex + 1);
    if (itemIdSeparatorIndex == -1) {
      throw new IllegalArgumentException(data);
    }

    String structureId = data.substring(0, structureIdSeparatorIndex);
    // For string ids the index was advanced past the doubled separator, so one is subtracted to
    // end the type id before it.
    final String typeId = data.substring(structureIdSeparatorIndex + 1, typeIdSeparatorIndex - (isStringId ? 1 : 0));
    final String itemId = data.substring(typeIdSeparatorIndex + 1, itemIdSeparatorIndex);
    String fieldName = data.substring(itemIdSeparatorIndex + 1);

    try {
      // Bad numbers or an unknown type id are rethrown as IllegalArgumentException, so callers
      // handle one exception type.
      String typeName = myItemTypeRegistry.getTypeKey(Integer.parseInt(typeId));
      return PropertyKey.create(Long.parseLong(structureId), getItemIdentity(typeName, itemId, isStringId), fieldName);
    } catch (NumberFormatException | ItemTypeNotFoundException e) {
      throw new IllegalArgumentException(data);
    }
  }

  @Nullable
  private PropertyKey deserializeKeyOrNull(@NotNull String data) {
    try {
      return deserializeKey(data);
    } catch (IllegalArgumentException e) {
      myLogger.warn(data, "Failed to deserialize a key " + data);
      return null;
    }
  }

  private static ItemIdentity getItemIdentity(String typeName, String itemId, boolean isStringId) {
    if (isStringId) {
      return ItemIdentity.stringId(typeName, itemId);
    } else {
      return ItemIdentity.longId(typeName, Long.parseLong(itemId));
    }
  }
}
