// Replacement for the com.almworks.integers library: a changeable set of ints.
package com.almworks.integers;

public interface WritableIntSet extends IntSizedIterable, IntCollector {
  boolean contains(int value);

  /** Adds the value; true if it was not there. */
  boolean include(int value);

  /** Removes the value; true if it was there. */
  boolean exclude(int value);

  void clear();

  @Override
  default void add(int value) {
    include(value);
  }

  default void remove(int value) {
    exclude(value);
  }
}
