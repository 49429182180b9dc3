/*
 * Read-only map over two parallel lists, where key i pairs with value i. Only entrySet is
 * implemented, so get, containsKey and the other AbstractMap methods scan the entries linearly.
 * Duplicate keys are not merged, and put throws UnsupportedOperationException as AbstractMap
 * defines.
 */
package com.almworks.jira.structure.util;

import com.google.common.collect.AbstractIterator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayListMap<K, V> extends AbstractMap<K, V>{
  private final List<K> myKeys;
  private final List<V> myValues;

  public ArrayListMap() {
    myKeys = new ArrayList<K>();
    myValues = new ArrayList<V>();
  }

  /**
   * The lists are kept as given, so later changes to them show through the map. The value list
   * must be at least as long as the key list, or iteration fails with an index error.
   */
  public ArrayListMap(List<K> keys, List<V> values) {
    myKeys = keys;
    myValues = values;
  }

  /**
   * Copies the pairs in the source map's iteration order.
   */
  public ArrayListMap(Map<K, V> map) {
    myKeys = new ArrayList<K>(map.size());
    myValues = new ArrayList<V>(map.size());
    for (Map.Entry<K, V> e : map.entrySet()) {
      myKeys.add(e.getKey());
      myValues.add(e.getValue());
    }
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return new AbstractSet<Entry<K, V>>() {
      public Iterator<Entry<K, V>> iterator() {
        return new AbstractIterator<Entry<K, V>>() {
          int i = -1;
          // The size is captured when the iterator is created, so keys appended later are not
          // visited.
          int n = myKeys.size();

          protected Entry<K, V> computeNext() {
            // Pre-incrementing from -1 walks indices 0 to n-1.
            if (++i < n) 
              return new SimpleEntry<K, V>(myKeys.get(i), myValues.get(i));
            return endOfData();
          }
        };
        
      }

      @Override
      public int size() {
        return myKeys.size();
      }
    };
  }
}
