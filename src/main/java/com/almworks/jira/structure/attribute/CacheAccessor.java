package com.almworks.jira.structure.attribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value columns of one request, keyed by K.
 */
public interface CacheAccessor<K> {
  /**
   * @return column that the attribute's values are read from and stored to
   */
  @NotNull
  <T> CachedValueColumn<K, T> getAttributeValueCache(AttributeLoaderInfo<T> info);

  /**
   * Reads a value without loading it or marking it used.
   */
  @Nullable
  <T> CachedValue<T> unsafeGetCachedValue(AttributeKey<T> attributeKey, K key);
}
