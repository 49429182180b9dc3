/*
 * Declares a keyed column of CachedValue entries: plain and generation-marking reads, trail
 * recording, storing a value, and collecting a value before loading.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CachedValueColumn<K, T> extends ValueColumn<K, T> {
  void recordTrail(@NotNull K key, @Nullable TrailItemSet trail);

  @Override
  @Nullable
  CachedValue<T> getValue(@Nullable K key);

  @Nullable
  CachedValue<T> getValueAndMarkUsed(@Nullable K key, int generation);

  @NotNull
  CachedValue<T> updateValue(@NotNull K key, @NotNull CachedValue<T> value);

  @NotNull
  CachedValue<T> collectValueBeforeLoading(@NotNull K key, int validationSequence, int generation);
}
