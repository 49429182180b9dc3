/*
 * A value column that stores values like its trailless parent but also forwards each recorded
 * trail to a separate trail storage keyed the same way.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrailBasedCachedValueColumn<K, T> extends TraillessCachedValueColumn <K, T> {
  private final AttributeTrailStorage<K, T> myTrailStorage;

  public TrailBasedCachedValueColumn(AttributeValueStorage<K, T> valueStorage, AttributeTrailStorage<K, T> trailStorage) {
    super(valueStorage);
    myTrailStorage = trailStorage;
  }

  @Override
  public void recordTrail(@NotNull K key, @Nullable TrailItemSet trail) {
    // A null trail is passed through unchanged to the storage.
    myTrailStorage.recordTrail(key, trail);
  }
}
