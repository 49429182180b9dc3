// Stand-in for the fugue library: a value of one of two types, left or right.
package com.atlassian.fugue;

public final class Either<L, R> {
  private final L myLeft;
  private final R myRight;
  private final boolean myIsLeft;

  private Either(L left, R right, boolean isLeft) {
    myLeft = left;
    myRight = right;
    myIsLeft = isLeft;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<>(value, null, true);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<>(null, value, false);
  }

  public boolean isLeft() {
    return myIsLeft;
  }

  public boolean isRight() {
    return !myIsLeft;
  }

  /** The left value, none if this is a right. */
  public Option<L> left() {
    return myIsLeft ? Option.option(myLeft) : Option.<L>none();
  }

  /** The right value, none if this is a left. */
  public Option<R> right() {
    return myIsLeft ? Option.<R>none() : Option.option(myRight);
  }

  @Override
  public String toString() {
    return myIsLeft ? "left(" + myLeft + ")" : "right(" + myRight + ")";
  }
}
