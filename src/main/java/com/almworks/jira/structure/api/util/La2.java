package com.almworks.jira.structure.api.util;

import java.util.function.BiFunction;

/**
 * A two-argument function.
 */
public abstract class La2<A, B, C> implements BiFunction<A, B, C> {
  public abstract C la(A a, B b);

  @Override
  public C apply(A a, B b) {
    return la(a, b);
  }

  /** @return a factory of functions that apply {@code f} to their second argument */
  public static <B, C> Bind2<B, C> bind2(final La<B, C> f) {
    return new Bind2<>(f);
  }

  /** @return a factory of functions that always give {@code value} */
  public static <C> Const2<C> const2(final C value) {
    return new Const2<>(value);
  }

  public static class Bind2<B, C> {
    private final La<B, C> myFunction;

    private Bind2(La<B, C> function) {
      myFunction = function;
    }

    // Typed by the target: the bound function (often La.self()) is inferred before it is known.
    @SuppressWarnings("unchecked")
    public <X, Y, Z> La2<X, Y, Z> create() {
      final La<Object, Object> f = (La<Object, Object>) (La<?, ?>) myFunction;
      return new La2<X, Y, Z>() {
        @Override
        public Z la(X x, Y y) {
          return (Z) f.la(y);
        }
      };
    }
  }

  public static class Const2<C> {
    private final C myValue;

    private Const2(C value) {
      myValue = value;
    }

    public <X, Y> La2<X, Y, C> f() {
      return new La2<X, Y, C>() {
        @Override
        public C la(X x, Y y) {
          return myValue;
        }
      };
    }
  }
}
