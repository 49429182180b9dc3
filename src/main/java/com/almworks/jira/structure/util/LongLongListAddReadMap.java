package com.almworks.jira.structure.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a long key to the list of long values added for it, in the order of adding.
 */
public class LongLongListAddReadMap {
  private final Map<Long, LongArray> myMap = new HashMap<>();

  public void add(long key, long value) {
    myMap.computeIfAbsent(key, k -> new LongArray(1)).add(value);
  }

  /**
   * @return the values of the key, empty if none; not to be changed by the caller
   */
  @NotNull
  public LongIterable get(long key) {
    LongArray values = myMap.get(key);
    return values == null ? LongList.EMPTY : values;
  }

  public void clear() {
    myMap.clear();
  }
}
