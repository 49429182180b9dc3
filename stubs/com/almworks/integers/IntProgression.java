// Replacement for the com.almworks.integers library: an arithmetic progression of ints as a list.
package com.almworks.integers;

public class IntProgression implements IntList {
  private final int myStart;
  private final int myStep;
  private final int mySize;

  private IntProgression(int start, int step, int size) {
    myStart = start;
    myStep = step;
    mySize = Math.max(size, 0);
  }

  /** The ints from (inclusive) to to (exclusive). */
  public static IntProgression range(int from, int to) {
    return new IntProgression(from, 1, to - from);
  }

  public static IntProgression range(int to) {
    return range(0, to);
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public int get(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    return myStart + index * myStep;
  }
}
