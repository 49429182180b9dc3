// Replacement for the com.almworks.integers library: a changeable set of longs.
package com.almworks.integers;

public interface WritableLongSet extends LongSet, LongCollector {
  /** Adds the value; true if it was not there. */
  boolean include(long value);

  /** Removes the value; true if it was there. */
  boolean exclude(long value);

  void clear();

  @Override
  default void add(long value) {
    include(value);
  }

  default void remove(long value) {
    exclude(value);
  }

  default void removeAll(LongIterable values) {
    for (LongIterator it : values) exclude(it.value());
  }
}
