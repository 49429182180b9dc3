// Stand-in for the activity streams API: an immutable pair of values.
package com.atlassian.streams.api.common;

public final class Pair<A, B> {
  private final A myFirst;
  private final B mySecond;

  private Pair(A first, B second) {
    myFirst = first;
    mySecond = second;
  }

  public static <A, B> Pair<A, B> pair(A first, B second) {
    return new Pair<>(first, second);
  }

  public A first() {
    return myFirst;
  }

  public B second() {
    return mySecond;
  }

  @Override
  public String toString() {
    return "(" + myFirst + ", " + mySecond + ")";
  }
}
