package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.attribute.process.AttributeProcess;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the states of the shared cache to attributes that may be cached, and columns that live only
 * for this request to the others. The states of the given attributes are created up front; the
 * process that the accessor serves checks for interruptions itself.
 */
public abstract class AbstractCacheAccessor<K, C extends BaseValueCache<K, ?>> implements CacheAccessor<K> {
  private final C myCache;
  @NotNull private final AttributeKeyProvider myKeyProvider;
  private final Map<AttributeSpec<?>, CachedValueColumn<K, ?>> myUncached = new ConcurrentHashMap<>();

  protected AbstractCacheAccessor(C cache, AttributeProcess attributeProcess, Collection<AttributeLoaderInfo<?>> attributes,
    @NotNull AttributeKeyProvider keyProvider)
  {
    myCache = cache;
    myKeyProvider = keyProvider;
    for (AttributeLoaderInfo<?> info : attributes) {
      if (info.hasCachedState()) {
        createState(info);
      }
    }
  }

  private <T> void createState(AttributeLoaderInfo<T> info) {
    myCache.getState(myKeyProvider.getAttributeKey(info), info);
  }

  protected C cache() {
    return myCache;
  }

  @NotNull
  @Override
  @SuppressWarnings("unchecked")
  public <T> CachedValueColumn<K, T> getAttributeValueCache(AttributeLoaderInfo<T> info) {
    if (info.hasCachedState()) {
      return (CachedValueColumn<K, T>) myCache.getState(myKeyProvider.getAttributeKey(info), info).getColumn();
    }
    return (CachedValueColumn<K, T>) myUncached.computeIfAbsent(info.getSpec(),
      spec -> new TraillessCachedValueColumn<K, T>(AttributeValueStorage.createUncached()));
  }

  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public <T> CachedValue<T> unsafeGetCachedValue(AttributeKey<T> attributeKey, K key) {
    CachedAttributeState<K, ?> state = myCache.getStateIfPresent(attributeKey);
    CachedValueColumn<K, ?> column = state != null ? state.getColumn() : myUncached.get(attributeKey.getSpec());
    return column == null ? null : (CachedValue<T>) column.getValue(key);
  }
}
