// Replacement for the com.almworks.integers library: helpers over long collections.
package com.almworks.integers;

public class LongCollections {
  public static LongArray toSortedUnique(LongIterable values) {
    LongArray r = new LongArray(values);
    r.sortUnique();
    return r;
  }
}
