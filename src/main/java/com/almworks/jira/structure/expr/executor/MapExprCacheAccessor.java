package com.almworks.jira.structure.expr.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the values in a map for as long as the accessor is kept; used by one thread. A loader may
 * read other values of the cache, so the value is computed before it is put.
 */
public class MapExprCacheAccessor implements ExprCacheAccessor {
  private final Map<Object, Object> myValues = new HashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <K, V> V getCached(@NotNull K key, @NotNull Function<? super K, ? extends V> loader) {
    if (myValues.containsKey(key)) return (V) myValues.get(key);
    V value = loader.apply(key);
    myValues.put(key, value);
    return value;
  }
}
