// Replacement for the com.almworks.integers library: growable list of longs backed by a plain array.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;

public class LongArray extends AbstractLongList implements WritableLongList {
  private long[] myArray;
  private int mySize;

  public LongArray() {
    this(10);
  }

  public LongArray(int capacity) {
    myArray = new long[Math.max(capacity, 0)];
  }

  /** Wraps the array (no copy); the list holds all its values. */
  public LongArray(long[] array) {
    myArray = array;
    mySize = array.length;
  }

  public LongArray(LongIterable values) {
    this(values instanceof LongSizedIterable ? ((LongSizedIterable) values).size() : 10);
    addAll(values);
  }

  public static LongArray create(long... values) {
    return new LongArray(values.clone());
  }

  public static LongArray create(Collection<Long> values) {
    LongArray r = new LongArray(values.size());
    for (Long value : values) r.add(value);
    return r;
  }

  public static LongArray copy(LongIterable values) {
    return new LongArray(values);
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public long get(int index) {
    checkIndex(index);
    return myArray[index];
  }

  /** Iterates in order; remove() drops the value last moved to. */
  @NotNull
  @Override
  public LongIterator iterator() {
    return new LongIterator() {
      private int myNext;
      private int myCurrent = -1;

      @Override
      public boolean hasNext() {
        return myNext < mySize;
      }

      @Override
      public LongIterator next() {
        if (!hasNext()) throw new NoSuchElementException();
        myCurrent = myNext++;
        return this;
      }

      @Override
      public long value() {
        if (myCurrent < 0) throw new NoSuchElementException();
        return myArray[myCurrent];
      }

      @Override
      public void remove() {
        if (myCurrent < 0) throw new IllegalStateException();
        removeAt(myCurrent);
        myNext = myCurrent;
        myCurrent = -1;
      }
    };
  }

  public void set(int index, long value) {
    checkIndex(index);
    myArray[index] = value;
  }

  @Override
  public void add(long value) {
    ensureCapacity(mySize + 1);
    myArray[mySize++] = value;
  }

  @Override
  public void addAll(LongIterable values) {
    if (values instanceof LongSizedIterable) ensureCapacity(mySize + ((LongSizedIterable) values).size());
    WritableLongList.super.addAll(values);
  }

  public void insert(int index, long value) {
    if (index < 0 || index > mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    ensureCapacity(mySize + 1);
    System.arraycopy(myArray, index, myArray, index + 1, mySize - index);
    myArray[index] = value;
    mySize++;
  }

  public long removeAt(int index) {
    long value = get(index);
    removeRange(index, index + 1);
    return value;
  }

  public void removeRange(int from, int to) {
    if (from < 0 || to > mySize || from > to) throw new IndexOutOfBoundsException(from + " " + to + " " + mySize);
    System.arraycopy(myArray, to, myArray, from, mySize - to);
    mySize -= to - from;
  }

  public void clear() {
    mySize = 0;
  }

  public void sort() {
    Arrays.sort(myArray, 0, mySize);
  }

  @Override
  public void sortUnique() {
    sort();
    int n = 0;
    for (int i = 0; i < mySize; i++) {
      if (n == 0 || myArray[n - 1] != myArray[i]) myArray[n++] = myArray[i];
    }
    mySize = n;
  }

  /** Removes every occurrence of the given values. */
  public void removeAll(LongIterable values) {
    LongSet set = values instanceof LongSet ? (LongSet) values : LongOpenHashSet.createFrom(values);
    int n = 0;
    for (int i = 0; i < mySize; i++) {
      if (!set.contains(myArray[i])) myArray[n++] = myArray[i];
    }
    mySize = n;
  }

  private void ensureCapacity(int capacity) {
    if (capacity > myArray.length) {
      myArray = Arrays.copyOf(myArray, Math.max(capacity, myArray.length * 2 + 4));
    }
  }

  @Override
  public long[] toNativeArray() {
    return Arrays.copyOf(myArray, mySize);
  }

  private void checkIndex(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
  }
}
