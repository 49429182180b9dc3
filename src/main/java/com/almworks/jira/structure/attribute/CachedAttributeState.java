/*
 * Pairs a value storage with a trail storage for one attribute key and routes invalidation through
 * them. Trail-based invalidation lets the trail storage pick which values in the value storage to
 * drop, while key-based and full invalidation act on the values directly. Each nested class is its
 * own trail storage: it extends the item- or row-based trail storage and adds a value storage
 * built from a listener, so a state and its trails are one object. Columns handed out by getColumn
 * write into these same storages.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The cached values of one attribute key together with the trails they were calculated from.
 * Item-based states hold values per item, row-based states hold values per forest row.
 */
public interface CachedAttributeState<K, T> {
  @NotNull
  AttributeSpec<T> getSpec();

  @NotNull
  AttributeKey<T> getAttributeKey();

  @NotNull
  AttributeValueStorage<K, T> getValueStorage();

  @NotNull
  AttributeTrailStorage<K, T> getTrailStorage();

  void initState(AttributeLoaderInfo<?> loaderInfo,
    FunctionE<AttributeLoaderInfo<?>, AttributeTrailStorage<?, ?>, AttributeProcessException> cacheByLoaderInfoProvider)
    throws AttributeProcessException;

  /**
   * @return column that stores values into this state and records their trails
   */
  @NotNull
  default CachedValueColumn<K, T> getColumn() {
    // A new column is built on each call, but it wraps this state's own storages, so values stored
    // through any column land here and get their trails recorded.
    return new TrailBasedCachedValueColumn<>(getValueStorage(), getTrailStorage());
  }

  default boolean invalidateThroughLimit(int sequence) {
    return getTrailStorage().invalidateThroughLimit(getValueStorage(), sequence);
  }

  default boolean invalidateThroughTrail(Collection<ItemIdentity> changedItems, int sequence) {
    return getTrailStorage().invalidateThroughTrail(getValueStorage(), changedItems, sequence);
  }

  default void invalidateValues(Iterable<K> keys, int sequence) {
    // Only the listed values are invalidated; their trails stay in the trail storage.
    getValueStorage().invalidateValues(keys, sequence);
  }

  /**
   * Invalidates every value and forgets the trails.
   */
  default void invalidateAll(int sequence) {
    // Values are invalidated under the given sequence, while the trails are dropped without one.
    getValueStorage().invalidateAll(sequence);
    getTrailStorage().clear();
  }

  class ItemBased<T> extends AttributeTrailStorage.ItemBased<T> implements CachedAttributeState<ItemIdentity, T> {
    private final AttributeValueStorage<ItemIdentity, T> myValues;

    public ItemBased(@NotNull ValueCacheListener listener, AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> key) {
      super(loaderInfo, key);
      // Each state gets its own cached value storage, which reports to the given listener.
      myValues = AttributeValueStorage.createCached(listener);
    }

    @NotNull
    @Override
    public AttributeValueStorage<ItemIdentity, T> getValueStorage() {
      return myValues;
    }

    @NotNull
    @Override
    public AttributeTrailStorage<ItemIdentity, T> getTrailStorage() {
      return this;
    }

    public void invalidateByDependencyTrailUpdate(@NotNull CachedAttributeState.ItemBased<?> dependency, int sequence) {
      invalidateByDependencyTrailUpdate(myValues, dependency, sequence);
    }
  }

  class RowBased<T> extends AttributeTrailStorage.RowBased<T> implements CachedAttributeState<Long, T> {
    private final AttributeValueStorage<Long, T> myValues;
    private final Set<ForestDependency> myForestDependencies;

    public RowBased(@NotNull ValueCacheListener listener, AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> key) {
      super(loaderInfo, key);
      myValues = AttributeValueStorage.createCached(listener);
      // Taken from the loader info once, when the state is built.
      myForestDependencies = loaderInfo.getForestDependencies();
    }

    @NotNull
    @Override
    public AttributeValueStorage<Long, T> getValueStorage() {
      return myValues;
    }

    @NotNull
    @Override
    public AttributeTrailStorage<Long, T> getTrailStorage() {
      return this;
    }

    /**
     * @return the kinds of forest dependency of the attribute and everything it depends on
     */
    @NotNull
    public Set<ForestDependency> getForestDependencies() {
      return myForestDependencies;
    }

    public void invalidateByDependencyTrailUpdate(@NotNull CachedAttributeState<Long, ?> dependency, Consumer<Long> keyInvalidator,
      Runnable allInvalidator)
    {
      // Passes on the dependency's trail storage with callbacks that invalidate one row key or
      // everything. Unlike the item-based variant, the value storage is not passed, so the callers
      // decide what invalidation does.
      invalidateByDependencyTrailUpdate(dependency.getTrailStorage(), keyInvalidator, allInvalidator);
    }
  }
}
