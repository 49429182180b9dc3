// Replacement for the com.almworks.integers library: collects longs and yields them sorted and unique.
package com.almworks.integers;

public class LongSetBuilder implements LongCollector {
  private final LongArray myValues;

  public LongSetBuilder() {
    this(10);
  }

  public LongSetBuilder(int capacity) {
    myValues = new LongArray(capacity);
  }

  @Override
  public void add(long value) {
    myValues.add(value);
  }

  public void mergeFromSortedCollection(LongList values) {
    myValues.addAll(values);
  }

  /** The values collected so far, sorted and without duplicates. */
  public LongArray commitToArray() {
    LongArray r = new LongArray(myValues);
    r.sortUnique();
    return r;
  }

  public LongList toList() {
    return commitToArray();
  }
}
