// Replacement for the com.almworks.integers library: sorted set view of a sorted list of unique longs.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

public class LongListSet extends AbstractLongSet implements LongSortedSet {
  private final LongList myList;

  private LongListSet(LongList list) {
    myList = list;
  }

  /** The list must be sorted and hold no duplicates; it is not copied. */
  public static LongListSet setFromSortedUniqueList(LongList list) {
    return new LongListSet(list);
  }

  @Override
  public boolean contains(long value) {
    return myList.binarySearch(value) >= 0;
  }

  @Override
  public int size() {
    return myList.size();
  }

  @NotNull
  @Override
  public LongIterator iterator() {
    return myList.iterator();
  }
}
