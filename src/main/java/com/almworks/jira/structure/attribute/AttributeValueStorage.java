/*
 * Concurrent map from key to CachedValue for one attribute, exposed as a value column. Every
 * change goes through the map's atomic compute methods, so each per-key read-modify-write happens
 * as one step. The cached variant reports new values and generation changes to a
 * ValueCacheListener; the uncached variant has no listener. Invalidation replaces a value with its
 * invalidated form, and entries leave the map only when a visitor returns REMOVE.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.attribute.ValueColumn;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeValueStorage<K, T> implements ValueColumn<K, T> {
  private final ConcurrentMap<K, CachedValue<T>> myValues = new ConcurrentHashMap<>(100);
  @Nullable
  private final ValueCacheListener myValueCacheListener;

  private AttributeValueStorage(ValueCacheListener valueCacheListener) {
    myValueCacheListener = valueCacheListener;
  }

  public static <K, T> AttributeValueStorage<K, T> createCached(@NotNull ValueCacheListener valueCacheListener) {
    return new AttributeValueStorage<>(valueCacheListener);
  }

  public static <K, T> AttributeValueStorage<K, T> createUncached() {
    return new AttributeValueStorage<>(null);
  }

  @NotNull
  public CachedValue<T> updateValue(@NotNull K k, @NotNull CachedValue<T> newValue) {
    // Expects an existing entry (checked only by the assertion). Inside compute, the new value
    // supersedes the old one.
    return myValues.compute(k, (kk, vv) -> {
      assert vv != null;
      return newValue.supersede(vv);
    });
  }

  @Override
  @Nullable
  public CachedValue<T> getValue(@Nullable K key) {
    if (key == null) {
      return null;
    }
    return myValues.get(key);
  }

  @Nullable
  public CachedValue<T> getValueAndMarkUsed(@Nullable K key, int generation) {
    if (key == null) {
      return null;
    }
    // Only existing entries are touched: a missing key returns null and nothing is inserted.
    return myValues.computeIfPresent(key, (k, v) -> notifyListenerAndMarkUsed(v, generation));
  }

  @NotNull
  public CachedValue<T> collectValueBeforeLoading(K key, int invalidationSequence, int generation) {
    // For a missing key, an absent placeholder is created with the given invalidation sequence and
    // generation, and the listener is told about the new value. For a present key, the value is
    // marked used in the current generation. The result is never null.
    return myValues.compute(key, (k, v) -> {
      if (v == null) {
        if (myValueCacheListener != null) {
          myValueCacheListener.onNewCachedValue(generation);
        }
        return CachedValue.absent(invalidationSequence, generation);
      } else {
        return notifyListenerAndMarkUsed(v, generation);
      }
    });
  }

  private CachedValue<T> notifyListenerAndMarkUsed(CachedValue<T> v, int generation) {
    final int valueGeneration = v.getGeneration();
    // The listener hears only about generation moves. For example, a value from generation 3 read
    // in generation 5 reports (3, 5); a read in generation 3 reports nothing.
    if (myValueCacheListener != null && valueGeneration != generation) {
      myValueCacheListener.onCachedValueGenerationChange(valueGeneration, generation);
    }
    return v.markUsed(generation);
  }

  public void invalidate(K key, int generation) {
    myValues.computeIfPresent(key, (k, v) -> v.invalidate(generation));
  }

  public void invalidateValues(Iterable<K> invalidationSet, int generation) {
    for (K key: invalidationSet) {
      invalidate(key, generation);
    }
  }

  public void invalidateAll(int generation) {
    // Every entry is replaced by its invalidated form; no entry is removed.
    myValues.replaceAll((k, v) -> v.invalidate(generation));
  }

  public void visitCachedValues(CachedValueVisitor cachedValueVisitor) {
    for (K key: myValues.keySet()) {
      // computeIfPresent skips keys removed after iteration began. The visitor decides, per value,
      // whether to keep or drop it.
      myValues.computeIfPresent(key, (k, v) -> {
        switch (cachedValueVisitor.visit(v)) {
          case KEEP: return v;
          case REMOVE: return null;
          default: throw new AssertionError();
        }
      });
    }
  }

  public void invalidateValues(LongIterable longs, int invalidationSequence) {
    // Treats this storage as Long-keyed, so each primitive long can be boxed and used as a key.
    final AttributeValueStorage<Long, T> self = (AttributeValueStorage<Long, T>) this;
    for (LongIterator ii: longs) {
      self.invalidate(ii.value(), invalidationSequence);
    }
  }
}
