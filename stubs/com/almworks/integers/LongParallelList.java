// Replacement for the com.almworks.integers library: a long list read as rows of a fixed number of values.
package com.almworks.integers;

public class LongParallelList {
  private final WritableLongList myList;
  private final int myWidth;

  public LongParallelList(WritableLongList list, int width) {
    myList = list;
    myWidth = width;
  }

  /** Appends one row; takes exactly width values. */
  public void add(long... values) {
    if (values.length != myWidth) throw new IllegalArgumentException(values.length + " != " + myWidth);
    myList.addAll(values);
  }

  /** The number of rows. */
  public int size() {
    return myList.size() / myWidth;
  }

  public long get(int row, int column) {
    return myList.get(row * myWidth + column);
  }
}
