// Replacement for the com.almworks.integers library: read access to a map from longs to longs.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

public interface LongLongMap extends LongLongIterable {
  /** The value for the key, or 0 if absent. */
  long get(long key);

  boolean containsKey(long key);

  int size();

  default boolean isEmpty() {
    return size() == 0;
  }

  default LongIterator keysIterator() {
    LongLongIterator it = iterator();
    return new LongFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        myNext = it.next().left();
        return true;
      }
    };
  }
}
