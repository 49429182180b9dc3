// Replacement for the com.almworks.integers library: growable list of ints backed by a plain array.
package com.almworks.integers;

import java.util.Arrays;

public class IntArray extends AbstractIntList implements WritableIntList {
  private int[] myArray;
  private int mySize;

  public IntArray() {
    this(10);
  }

  public IntArray(int capacity) {
    myArray = new int[Math.max(capacity, 0)];
  }

  /** Wraps the array (no copy); the list holds all its values. */
  public IntArray(int[] array) {
    myArray = array;
    mySize = array.length;
  }

  /** Copies the values into an array that holds at least capacity values before growing. */
  public IntArray(int[] values, int capacity) {
    myArray = Arrays.copyOf(values, Math.max(values.length, capacity));
    mySize = values.length;
  }

  public IntArray(IntIterable values) {
    this(values instanceof IntSizedIterable ? ((IntSizedIterable) values).size() : 10);
    addAll(values);
  }

  public static IntArray create(int... values) {
    return new IntArray(values.clone());
  }

  public static IntArray copy(IntIterable values) {
    return new IntArray(values);
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public int get(int index) {
    checkIndex(index);
    return myArray[index];
  }

  @Override
  public void set(int index, int value) {
    checkIndex(index);
    myArray[index] = value;
  }

  @Override
  public void add(int value) {
    ensureCapacity(mySize + 1);
    myArray[mySize++] = value;
  }

  @Override
  public void addAll(IntIterable values) {
    if (values instanceof IntSizedIterable) ensureCapacity(mySize + ((IntSizedIterable) values).size());
    WritableIntList.super.addAll(values);
  }

  @Override
  public int removeAt(int index) {
    int value = get(index);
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

  private void ensureCapacity(int capacity) {
    if (capacity > myArray.length) {
      myArray = Arrays.copyOf(myArray, Math.max(capacity, myArray.length * 2 + 4));
    }
  }

  private void checkIndex(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
  }
}
