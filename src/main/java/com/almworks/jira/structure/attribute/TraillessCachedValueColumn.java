/*
 * A value column that hands every read, update and pre-load collection straight to one value
 * storage and discards trails.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TraillessCachedValueColumn<K, T> implements CachedValueColumn<K, T> {
  private final AttributeValueStorage<K, T> myValueStorage;

  public TraillessCachedValueColumn(AttributeValueStorage<K, T> valueStorage) {
    myValueStorage = valueStorage;
  }

  /**
   * Trails are ignored, so keys stored through this column never record which items they depend
   * on.
   */
  @Override
  public void recordTrail(@NotNull K key, @Nullable TrailItemSet trail) {}

  @Override
  @Nullable
  public CachedValue<T> getValue(@Nullable K key) {
    return myValueStorage.getValue(key);
  }

  @Override
  @Nullable
  public CachedValue<T> getValueAndMarkUsed(@Nullable K key, int generation) {
    return myValueStorage.getValueAndMarkUsed(key, generation);
  }

  @Override
  @NotNull
  public CachedValue<T> updateValue(@NotNull K key, @NotNull CachedValue<T> value) {
    return myValueStorage.updateValue(key, value);
  }

  @Override
  @NotNull
  public CachedValue<T> collectValueBeforeLoading(@NotNull K key, int sequence, int processGeneration) {
    // Sequence and process generation reach the storage untouched; this class adds no checks of
    // its own.
    return myValueStorage.collectValueBeforeLoading(key, sequence, processGeneration);
  }
}
