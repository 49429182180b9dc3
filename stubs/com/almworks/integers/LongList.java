// Replacement for the com.almworks.integers library: read access to an indexed list of longs.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public interface LongList extends LongSizedIterable {
  LongList EMPTY = new AbstractLongList() {
    @Override
    public long get(int index) {
      throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    @Override
    public int size() {
      return 0;
    }
  };

  long get(int index);

  @NotNull
  @Override
  default LongIterator iterator() {
    return new LongFindingIterator() {
      private int myIndex;

      @Override
      protected boolean findNext() {
        if (myIndex >= size()) return false;
        myNext = get(myIndex++);
        return true;
      }
    };
  }

  /** The value at index counted from the end: getLast(0) is the last value. */
  default long getLast(int index) {
    return get(size() - 1 - index);
  }

  default int indexOf(long value) {
    for (int i = 0, n = size(); i < n; i++) {
      if (get(i) == value) return i;
    }
    return -1;
  }

  default boolean contains(long value) {
    return indexOf(value) >= 0;
  }

  /** For a sorted list: the index of value, or (-(insertion point) - 1) if absent. */
  default int binarySearch(long value) {
    int low = 0;
    int high = size() - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      long v = get(mid);
      if (v < value) low = mid + 1;
      else if (v > value) high = mid - 1;
      else return mid;
    }
    return -low - 1;
  }

  default boolean isSorted() {
    return checkSorted(false);
  }

  default boolean isSortedUnique() {
    return checkSorted(true);
  }

  private boolean checkSorted(boolean unique) {
    for (int i = 1, n = size(); i < n; i++) {
      long prev = get(i - 1);
      long cur = get(i);
      if (cur < prev || unique && cur == prev) return false;
    }
    return true;
  }

  default long[] toNativeArray() {
    long[] r = new long[size()];
    for (int i = 0; i < r.length; i++) r[i] = get(i);
    return r;
  }

  default List<Long> toList() {
    List<Long> r = new ArrayList<>(size());
    for (LongIterator it : this) r.add(it.value());
    return r;
  }

  /** A view of the values at indices from (inclusive) to to (exclusive). */
  default LongList subList(int from, int to) {
    if (from < 0 || to > size() || from > to) throw new IndexOutOfBoundsException(from + " " + to + " " + size());
    LongList base = this;
    return new AbstractLongList() {
      @Override
      public long get(int index) {
        if (index < 0 || index >= to - from) throw new IndexOutOfBoundsException(index + " " + (to - from));
        return base.get(from + index);
      }

      @Override
      public int size() {
        return to - from;
      }
    };
  }

  /** A list of one value. */
  class Single extends AbstractLongList {
    private final long myValue;

    public Single(long value) {
      myValue = value;
    }

    @Override
    public long get(int index) {
      if (index != 0) throw new IndexOutOfBoundsException(String.valueOf(index));
      return myValue;
    }

    @Override
    public int size() {
      return 1;
    }
  }
}
