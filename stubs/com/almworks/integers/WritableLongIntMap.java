// Replacement for the com.almworks.integers library: a changeable map from longs to ints.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

public interface WritableLongIntMap extends Iterable<LongIntIterator> {
  /** The value for the key, or 0 if absent. */
  int get(long key);

  boolean containsKey(long key);

  /** Returns the previous value, or 0. */
  int put(long key, int value);

  /** Returns the removed value, or 0. */
  int remove(long key);

  int size();

  default boolean isEmpty() {
    return size() == 0;
  }

  void clear();

  @NotNull
  @Override
  LongIntIterator iterator();
}
