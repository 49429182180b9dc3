// Replacement for the com.almworks.integers library: read access to a map from longs to objects.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public interface LongObjMap<T> extends Iterable<LongObjIterator<T>> {
  T get(long key);

  boolean containsKey(long key);

  int size();

  default boolean isEmpty() {
    return size() == 0;
  }

  @NotNull
  @Override
  LongObjIterator<T> iterator();

  default LongIterator keysIterator() {
    LongObjIterator<T> it = iterator();
    return new LongFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        myNext = it.next().left();
        return true;
      }
    };
  }

  /** A copy of the values, in iteration order. */
  default List<T> values() {
    List<T> r = new ArrayList<>(size());
    for (LongObjIterator<T> it : this) r.add(it.right());
    return r;
  }

  /** The keys, a view. */
  default LongSet keySet() {
    return new AbstractLongSet() {
      @Override
      public boolean contains(long value) {
        return containsKey(value);
      }

      @Override
      public int size() {
        return LongObjMap.this.size();
      }

      @NotNull
      @Override
      public LongIterator iterator() {
        return keysIterator();
      }
    };
  }
}
