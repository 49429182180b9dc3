package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.util.La;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A copy-on-write map: reads take no lock, each change copies the map.
 */
public class COWMap<K, V> {
  private volatile Map<K, V> myMap = Collections.emptyMap();

  public V get(K key) {
    return myMap.get(key);
  }

  public synchronized void put(K key, V value) {
    Map<K, V> copy = new HashMap<>(myMap);
    copy.put(key, value);
    myMap = copy;
  }

  /**
   * Lets the function change a copy of the map, which then replaces the map.
   */
  public synchronized void updateMap(La<Map<K, V>, ?> update) {
    Map<K, V> copy = new HashMap<>(myMap);
    update.la(copy);
    myMap = copy;
  }
}
