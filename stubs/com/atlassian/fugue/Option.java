// Stand-in for the fugue library: an optional value (some or none).
package com.atlassian.fugue;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class Option<A> {
  private static final Option<Object> NONE = new Option<>(null);

  private final A myValue;

  private Option(A value) {
    myValue = value;
  }

  public static <A> Option<A> option(A value) {
    return value == null ? Option.<A>none() : some(value);
  }

  public static <A> Option<A> some(A value) {
    return new Option<>(Objects.requireNonNull(value, "some(null)"));
  }

  @SuppressWarnings("unchecked")
  public static <A> Option<A> none() {
    return (Option<A>) NONE;
  }

  public static <A> Option<A> none(Class<A> type) {
    return none();
  }

  public boolean isDefined() {
    return myValue != null;
  }

  public boolean isEmpty() {
    return myValue == null;
  }

  public A get() {
    if (myValue == null) throw new NoSuchElementException("none");
    return myValue;
  }

  public A getOrElse(A other) {
    return myValue != null ? myValue : other;
  }

  public <X extends Throwable> A getOrThrow(Supplier<X> ifUndefined) throws X {
    if (myValue == null) throw ifUndefined.get();
    return myValue;
  }

  public A getOrNull() {
    return myValue;
  }

  public <B> Option<B> map(Function<? super A, ? extends B> f) {
    return myValue != null ? Option.<B>some(f.apply(myValue)) : Option.<B>none();
  }

  @SuppressWarnings("unchecked")
  public <B> Option<B> flatMap(Function<? super A, ? extends Option<? extends B>> f) {
    return myValue != null ? (Option<B>) f.apply(myValue) : Option.<B>none();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Option && Objects.equals(myValue, ((Option<?>) o).myValue);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myValue);
  }

  @Override
  public String toString() {
    return myValue != null ? "some(" + myValue + ")" : "none()";
  }
}
