// Stand-in for the fugue library: an immutable pair of values.
package com.atlassian.fugue;

import java.util.Objects;

public final class Pair<A, B> {
  private final A myLeft;
  private final B myRight;

  /**
   * Null values are accepted here, unlike fugue's Pair, which rejects a null left or right.
   */
  public Pair(A left, B right) {
    myLeft = left;
    myRight = right;
  }

  public static <A, B> Pair<A, B> pair(A left, B right) {
    return new Pair<>(left, right);
  }

  public A left() {
    return myLeft;
  }

  public B right() {
    return myRight;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) return false;
    Pair<?, ?> that = (Pair<?, ?>) o;
    return Objects.equals(myLeft, that.myLeft) && Objects.equals(myRight, that.myRight);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myLeft, myRight);
  }

  @Override
  public String toString() {
    return "(" + myLeft + ", " + myRight + ")";
  }
}
