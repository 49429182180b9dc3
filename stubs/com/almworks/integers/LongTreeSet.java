// Replacement for the com.almworks.integers library: changeable sorted set of longs over a sorted array.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the values in one sorted array: binary search finds them, include and exclude shift
 * elements, and addAll re-sorts the whole array.
 */
public class LongTreeSet extends AbstractLongSet implements WritableLongSortedSet {
  private final LongArray myValues = new LongArray();

  @Override
  public boolean contains(long value) {
    return myValues.binarySearch(value) >= 0;
  }

  @Override
  public int size() {
    return myValues.size();
  }

  @Override
  public boolean include(long value) {
    int i = myValues.binarySearch(value);
    if (i >= 0) return false;
    myValues.insert(-i - 1, value);
    return true;
  }

  @Override
  public boolean exclude(long value) {
    int i = myValues.binarySearch(value);
    if (i < 0) return false;
    myValues.removeAt(i);
    return true;
  }

  @Override
  public void addAll(LongIterable values) {
    myValues.addAll(values);
    myValues.sortUnique();
  }

  @Override
  public void clear() {
    myValues.clear();
  }

  @NotNull
  @Override
  public LongIterator iterator() {
    return myValues.iterator();
  }
}
