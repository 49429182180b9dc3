package com.almworks.jira.structure.api.attribute;

import org.jetbrains.annotations.Nullable;

/**
 * Values of one attribute, by key (row or item).
 */
@FunctionalInterface
public interface ValueColumn<K, T> {
  /**
   * @return the value, or null if there is none for the key
   */
  @Nullable
  LoadedValue<T> getValue(@Nullable K key);
}
