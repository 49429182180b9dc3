// Replacement for the com.almworks.integers library: long-to-object map kept as a list sorted by key.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class LongObjListMap<T> extends AbstractWritableLongObjMap<T> {
  private final LongArray myKeys = new LongArray();
  private final List<T> myValues = new ArrayList<>();

  @Override
  public T get(long key) {
    int i = myKeys.binarySearch(key);
    return i >= 0 ? myValues.get(i) : null;
  }

  @Override
  public boolean containsKey(long key) {
    return myKeys.binarySearch(key) >= 0;
  }

  @Override
  public T put(long key, T value) {
    int i = myKeys.binarySearch(key);
    if (i >= 0) return myValues.set(i, value);
    myKeys.insert(-i - 1, key);
    myValues.add(-i - 1, value);
    return null;
  }

  @Override
  public T remove(long key) {
    int i = myKeys.binarySearch(key);
    if (i < 0) return null;
    myKeys.removeAt(i);
    return myValues.remove(i);
  }

  @Override
  public int size() {
    return myKeys.size();
  }

  @Override
  public void clear() {
    myKeys.clear();
    myValues.clear();
  }

  /** The keys in ascending order, a view. */
  public LongSortedSet keySet() {
    return LongListSet.setFromSortedUniqueList(myKeys);
  }

  @NotNull
  @Override
  public LongObjIterator<T> iterator() {
    return new LongObjIterator<T>() {
      private int myIndex = -1;

      @Override
      public boolean hasNext() {
        return myIndex + 1 < myKeys.size();
      }

      @Override
      public LongObjIterator<T> next() {
        if (!hasNext()) throw new NoSuchElementException();
        myIndex++;
        return this;
      }

      @Override
      public long left() {
        if (myIndex < 0) throw new NoSuchElementException();
        return myKeys.get(myIndex);
      }

      @Override
      public T right() {
        if (myIndex < 0) throw new NoSuchElementException();
        return myValues.get(myIndex);
      }
    };
  }
}
