package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Index of the values of a list: finds the first position of a value in constant time.
 * The list must not change while the index is used.
 */
public class LongListHashIndex {
  private final Map<Long, Integer> myIndex;

  public LongListHashIndex(@NotNull LongList list) {
    int size = list.size();
    myIndex = new HashMap<>(size * 2);
    for (int i = size - 1; i >= 0; i--) {
      myIndex.put(list.get(i), i);
    }
  }

  /** @return the first index of the value in the list, or -1 */
  public int indexOf(long value) {
    Integer index = myIndex.get(value);
    return index == null ? -1 : index;
  }
}
