// Stand-in for the Jira host API: fluent builder of maps that keep insertion order.
package com.atlassian.jira.util.collect;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder<K, V> {
  private final Map<K, V> myMap = new LinkedHashMap<>();

  public static <K, V> MapBuilder<K, V> newBuilder() {
    return new MapBuilder<>();
  }

  public static <K, V> MapBuilder<K, V> newBuilder(Map<? extends K, ? extends V> map) {
    MapBuilder<K, V> builder = new MapBuilder<>();
    builder.myMap.putAll(map);
    return builder;
  }

  public static <K, V> Map<K, V> build(K key1, V value1, K key2, V value2) {
    return MapBuilder.<K, V>newBuilder().add(key1, value1).add(key2, value2).toMap();
  }

  public MapBuilder<K, V> add(K key, V value) {
    myMap.put(key, value);
    return this;
  }

  /** A new map with the entries added so far. */
  public Map<K, V> toMap() {
    return new LinkedHashMap<>(myMap);
  }
}
