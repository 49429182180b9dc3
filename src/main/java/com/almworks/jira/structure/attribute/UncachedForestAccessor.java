/*
 * Serves attribute values for one item forest without any shared cache. Each attribute gets its
 * own column with uncached storage, created on first request and kept for this accessor's
 * lifetime. The forest version is ZERO and generation metadata is absent. Item uniqueness is
 * worked out once, by scanning the forest for items that appear in more than one row.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class UncachedForestAccessor implements ForestCacheAccessor {
  private final ItemForest myItemForest;
  private final Map<AttributeSpec<?>, CachedValueColumn<Long, ?>> myResult = new HashMap<>();
  private final ForestValidationMeta myForestValidationMeta;
  /**
   * Stays null until the first isUniqueInForest call, then holds the read-only result.
   */
  @Nullable private Set<ItemIdentity> myDuplicates = null;

  public UncachedForestAccessor(ItemForest itemForest, DataVersion itemsVersion) {
    myItemForest = itemForest;
    // Only the items version is real; the other three versions are ZERO.
    myForestValidationMeta = new ForestValidationMeta(itemsVersion, DataVersion.ZERO, DataVersion.ZERO, DataVersion.ZERO);
  }

  @Override
  public DataVersion getForestVersion() {
    return DataVersion.ZERO;
  }

  @Override
  public Forest getForest() {
    return myItemForest.getForest();
  }

  @Override
  @Nullable
  public ForestGenerationMeta getForestGenerationMeta() {
    return null;
  }

  @Override
  public boolean isUniqueInForest(ItemIdentity itemId) {
    Set<ItemIdentity> duplicates = myDuplicates;
    if (duplicates == null) {
      myDuplicates = duplicates = calculateDuplicates();
    }
    // Items absent from the forest count as unique, because only repeated items ever enter the
    // set.
    return !duplicates.contains(itemId);
  }

  private Set<ItemIdentity> calculateDuplicates() {
    Forest forest = myItemForest.getForest();
    Set<ItemIdentity> all = new HashSet<>(forest.size());
    Set<ItemIdentity> duplicates = new HashSet<>();
    myItemForest.scanAllExistingRows(forest.getRows(), row -> {
      ItemIdentity itemId = row.getItemId();
      // For example, rows for A, B, A give all {A, B} and duplicates {A}, so A is not unique and B
      // is.
      if (!all.add(itemId)) {
        duplicates.add(itemId);
      }
    });
    return Collections.unmodifiableSet(duplicates);
  }

  @Override
  @NotNull
  public <T> CachedValueColumn<Long, T> getAttributeValueCache(AttributeLoaderInfo<T> info) {
    return getUncachedAttributeValueStorage(info.getSpec(), true);
  }

  @Override
  @Nullable
  public <T> CachedValue<T> unsafeGetCachedValue(AttributeKey<T> attributeKey, Long key) {
    // Passing false never creates a column, so asking about an attribute that was never requested
    // returns null.
    CachedValueColumn<Long, T> valueCache = getUncachedAttributeValueStorage(attributeKey.getSpec(), false);
    return valueCache != null ? valueCache.getValue(key) : null;
  }

  @Override
  public ForestValidationMeta getValidationMeta() {
    return myForestValidationMeta;
  }

  /**
   * When create is false the mapping yields null, which computeIfAbsent does not store. The map
   * therefore grows only through getAttributeValueCache.
   */
  private <T> CachedValueColumn<Long, T> getUncachedAttributeValueStorage(AttributeSpec<T> attribute, boolean create) {
    // Должно быть безопасно даже если вдруг клиент использует уникальные атрибуты. Главное не запускать лоадеры
    return (CachedValueColumn<Long, T>) myResult.computeIfAbsent(attribute, key -> create ?
        new TraillessCachedValueColumn<Long, Object>(AttributeValueStorage.createUncached())
        : null);
  }
}
