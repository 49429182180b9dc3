// Replacement for the com.almworks.integers library: a changeable map from longs to objects.
package com.almworks.integers;

public interface WritableLongObjMap<T> extends LongObjMap<T> {
  /** Returns the previous value, or null. */
  T put(long key, T value);

  /** Returns the removed value, or null. */
  T remove(long key);

  void clear();
}
