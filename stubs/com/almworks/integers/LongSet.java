// Replacement for the com.almworks.integers library: read access to a set of longs.
package com.almworks.integers;

public interface LongSet extends LongSizedIterable {
  LongSet EMPTY = LongListSet.setFromSortedUniqueList(LongList.EMPTY);

  boolean contains(long value);

  default boolean containsAll(LongIterable values) {
    for (LongIterator it : values) {
      if (!contains(it.value())) return false;
    }
    return true;
  }

  /** A new list of the values, in iteration order. */
  default LongArray toArray() {
    return new LongArray(this);
  }
}
