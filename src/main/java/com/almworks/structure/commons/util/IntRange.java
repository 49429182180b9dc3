/*
 * Holds an immutable pair of int positions, compared, equated and hashed by both ends, so it can
 * serve as a sorted-set element or a map key.
 */
package com.almworks.structure.commons.util;

import org.jetbrains.annotations.NotNull;

/**
 * A span of positions from {@code from} to {@code to}; ordered by start, then by end.
 */
public final class IntRange implements Comparable<IntRange> {
  public static final IntRange ZERO = new IntRange(0, 0);

  private final int myFrom;
  private final int myTo;

  public IntRange(int from, int to) {
    myFrom = from;
    myTo = to;
  }

  public int getFrom() {
    return myFrom;
  }

  public int getTo() {
    return myTo;
  }

  @Override
  public int compareTo(@NotNull IntRange o) {
    // Start decides first: [1, 9) sorts before [2, 3) even though it ends later.
    int c = Integer.compare(myFrom, o.myFrom);
    return c != 0 ? c : Integer.compare(myTo, o.myTo);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof IntRange)) return false;
    IntRange that = (IntRange) o;
    return myFrom == that.myFrom && myTo == that.myTo;
  }

  @Override
  public int hashCode() {
    // For example, [2, 5) hashes to 31 * 2 + 5 = 67; equal ranges always hash alike, since equals
    // compares the same two fields.
    return 31 * myFrom + myTo;
  }

  @Override
  public String toString() {
    return "[" + myFrom + ", " + myTo + ")";
  }
}
