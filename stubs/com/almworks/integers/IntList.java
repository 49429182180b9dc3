// Replacement for the com.almworks.integers library: read access to an indexed list of ints.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public interface IntList extends IntSizedIterable {
  IntList EMPTY = new AbstractIntList() {
    @Override
    public int get(int index) {
      throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    @Override
    public int size() {
      return 0;
    }
  };

  int get(int index);

  @NotNull
  @Override
  default IntIterator iterator() {
    return iterator(0, size());
  }

  /** Iterates the values at indices from (inclusive) to to (exclusive). */
  default IntIterator iterator(int from, int to) {
    return new IntFindingIterator() {
      private int myIndex = from;

      @Override
      protected boolean findNext() {
        if (myIndex >= Math.min(to, size())) return false;
        myNext = get(myIndex++);
        return true;
      }
    };
  }

  /** For a sorted list: the index of value, or (-(insertion point) - 1) if absent. */
  default int binarySearch(int value) {
    int low = 0;
    int high = size() - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      int v = get(mid);
      if (v < value) low = mid + 1;
      else if (v > value) high = mid - 1;
      else return mid;
    }
    return -low - 1;
  }

  default int[] toNativeArray() {
    int[] r = new int[size()];
    for (int i = 0; i < r.length; i++) r[i] = get(i);
    return r;
  }

  default List<Integer> toList() {
    List<Integer> r = new ArrayList<>(size());
    for (IntIterator it : this) r.add(it.value());
    return r;
  }

  /** A view of the values at indices from (inclusive) to to (exclusive). */
  default IntList subList(int from, int to) {
    if (from < 0 || to > size() || from > to) throw new IndexOutOfBoundsException(from + " " + to + " " + size());
    IntList base = this;
    return new AbstractIntList() {
      @Override
      public int get(int index) {
        if (index < 0 || index >= to - from) throw new IndexOutOfBoundsException(index + " " + (to - from));
        return base.get(from + index);
      }

      @Override
      public int size() {
        return to - from;
      }
    };
  }
}
