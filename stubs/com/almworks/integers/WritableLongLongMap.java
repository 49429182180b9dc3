// Replacement for the com.almworks.integers library: a changeable map from longs to longs.
package com.almworks.integers;

public interface WritableLongLongMap extends LongLongMap {
  /** Returns the previous value, or 0. */
  long put(long key, long value);

  default void add(long key, long value) {
    put(key, value);
  }

  /** Returns the removed value, or 0. */
  long remove(long key);

  default void removeAll(LongIterable keys) {
    for (LongIterator it : keys) remove(it.value());
  }

  void clear();
}
