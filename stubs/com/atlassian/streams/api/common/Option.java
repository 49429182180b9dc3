// Stand-in for the activity streams API: an optional value (some or none).
package com.atlassian.streams.api.common;

import com.google.common.base.Function;

import java.util.NoSuchElementException;

public final class Option<A> {
  private static final Option<Object> NONE = new Option<>(null);

  private final A myValue;

  private Option(A value) {
    myValue = value;
  }

  @SuppressWarnings("unchecked")
  public static <A> Option<A> option(A value) {
    return value == null ? (Option<A>) NONE : new Option<>(value);
  }

  public static <A> Option<A> some(A value) {
    if (value == null) throw new NullPointerException("some(null)");
    return new Option<>(value);
  }

  public static <A> Option<A> none() {
    return option(null);
  }

  public boolean isDefined() {
    return myValue != null;
  }

  public A get() {
    if (myValue == null) throw new NoSuchElementException("none");
    return myValue;
  }

  public A getOrElse(A other) {
    return myValue != null ? myValue : other;
  }

  public <B> Option<B> map(Function<? super A, ? extends B> f) {
    return myValue != null ? Option.<B>some(f.apply(myValue)) : Option.<B>none();
  }
}
