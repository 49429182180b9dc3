package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A one-argument function with helpers for applying it to collections and composing it.
 * The optional result class lets {@link #array} create a typed array.
 */
public abstract class La<A, B> implements Function<A, B>, Predicate<A> {
  @Nullable
  private final Class<B> myResultClass;

  protected La() {
    this(null);
  }

  protected La(@Nullable Class<B> resultClass) {
    myResultClass = resultClass;
  }

  public abstract B la(A argument);

  @Override
  public B apply(A argument) {
    return la(argument);
  }

  /** @return true if the result is Boolean.TRUE */
  @Override
  public boolean test(A argument) {
    return Boolean.TRUE.equals(la(argument));
  }

  /** @return true if the result is neither null nor Boolean.FALSE */
  public boolean accepts(A argument) {
    return isAccepted(la(argument));
  }

  /** @return this function applied to the result of {@code f} */
  public <X> La<X, B> apply(La<X, ? extends A> f) {
    return f.supply(this);
  }

  /** @return {@code f} applied to the result of this function */
  public <C> La<A, C> supply(final La<? super B, C> f) {
    final La<A, B> self = this;
    return new La<A, C>(f.myResultClass) {
      @Override
      public C la(A argument) {
        return f.la(self.la(argument));
      }
    };
  }

  public List<B> arrayList(@Nullable Collection<? extends A> arguments) {
    return arrayList(arguments, true);
  }

  /** @param keepNulls whether null results go into the list */
  public List<B> arrayList(@Nullable Collection<? extends A> arguments, boolean keepNulls) {
    if (arguments == null) return new ArrayList<>();
    List<B> r = new ArrayList<>(arguments.size());
    for (A a : arguments) {
      B b = la(a);
      if (b != null || keepNulls) r.add(b);
    }
    return r;
  }

  /** @return the results of this function for the elements, computed as the iteration goes */
  public Iterable<B> transformIterable(@NotNull final Iterable<? extends A> arguments) {
    return () -> {
      final Iterator<? extends A> it = arguments.iterator();
      return new Iterator<B>() {
        public boolean hasNext() {
          return it.hasNext();
        }

        public B next() {
          return la(it.next());
        }
      };
    };
  }

  /** @return the elements that this function accepts: a result other than null and Boolean.FALSE */
  public List<A> filter(@Nullable Collection<? extends A> elements) {
    List<A> r = new ArrayList<>();
    if (elements != null) {
      for (A e : elements) {
        if (isAccepted(la(e))) r.add(e);
      }
    }
    return r;
  }

  /** @return the elements that this function accepts (see {@link #filter}), found as the iteration goes */
  public Iterable<A> filterIterable(@NotNull final Iterable<? extends A> elements) {
    return () -> new Iterator<A>() {
      private final Iterator<? extends A> myIterator = elements.iterator();
      private A myNext;
      private boolean myHasNext;

      public boolean hasNext() {
        while (!myHasNext && myIterator.hasNext()) {
          A e = myIterator.next();
          if (isAccepted(la(e))) {
            myNext = e;
            myHasNext = true;
          }
        }
        return myHasNext;
      }

      public A next() {
        if (!hasNext()) throw new NoSuchElementException();
        myHasNext = false;
        return myNext;
      }
    };
  }

  private static boolean isAccepted(Object result) {
    return result != null && !Boolean.FALSE.equals(result);
  }

  @SuppressWarnings("unchecked")
  public B[] array(@Nullable Collection<? extends A> arguments) {
    int size = arguments == null ? 0 : arguments.size();
    B[] r = (B[]) Array.newInstance(myResultClass == null ? Object.class : myResultClass, size);
    if (arguments != null) {
      int i = 0;
      for (A a : arguments) r[i++] = la(a);
    }
    return r;
  }

  /** @return index of the first element that this function maps to {@code value}, or -1 */
  public int indexOf(@Nullable List<? extends A> list, B value) {
    if (list == null) return -1;
    for (int i = 0; i < list.size(); i++) {
      if (Objects.equals(la(list.get(i)), value)) return i;
    }
    return -1;
  }

  /** @return the first element that this function maps to {@code value}, or null */
  @Nullable
  public <T extends A> T find(@Nullable Iterable<T> elements, B value) {
    if (elements == null) return null;
    for (T e : elements) {
      if (Objects.equals(la(e), value)) return e;
    }
    return null;
  }

  /** @return true if this function gives Boolean.TRUE for any of the elements */
  public boolean any(@Nullable Iterable<? extends A> elements) {
    if (elements == null) return false;
    for (A e : elements) {
      if (test(e)) return true;
    }
    return false;
  }

  /** @return a function that applies this one to every element of a collection; null gives null */
  public La<Collection<? extends A>, List<B>> liftToList() {
    final La<A, B> self = this;
    return new La<Collection<? extends A>, List<B>>() {
      @Override
      public List<B> la(Collection<? extends A> argument) {
        return argument == null ? null : self.arrayList(argument);
      }
    };
  }

  /**
   * @return this function with its results remembered, for use by many threads at once; a null
   * argument is not remembered
   */
  public La<A, B> memoizeConcurrent() {
    final La<A, B> self = this;
    final Map<A, Optional<B>> cache = new ConcurrentHashMap<>();
    return new La<A, B>(myResultClass) {
      @Override
      public B la(A argument) {
        if (argument == null) return self.la(null);
        return cache.computeIfAbsent(argument, a -> Optional.ofNullable(self.la(a))).orElse(null);
      }
    };
  }

  /** @return a function that caches the results of this one, null results included */
  public La<A, B> memoize() {
    final La<A, B> self = this;
    final Map<A, B> cache = new HashMap<>();
    return new La<A, B>(myResultClass) {
      @Override
      public B la(A argument) {
        synchronized (cache) {
          if (cache.containsKey(argument)) return cache.get(argument);
        }
        B value = self.la(argument);
        synchronized (cache) {
          cache.put(argument, value);
        }
        return value;
      }
    };
  }

  public La<A, Boolean> not() {
    final La<A, B> self = this;
    return new La<A, Boolean>(Boolean.class) {
      @Override
      public Boolean la(A argument) {
        return !self.test(argument);
      }
    };
  }

  public La<A, Boolean> and(final La<? super A, Boolean> other) {
    final La<A, B> self = this;
    return new La<A, Boolean>(Boolean.class) {
      @Override
      public Boolean la(A argument) {
        return self.test(argument) && other.test(argument);
      }
    };
  }

  public static <A, B> La<A, B> adapt(@NotNull final Function<A, B> f) {
    if (f instanceof La) return (La<A, B>) f;
    return new La<A, B>() {
      @Override
      public B la(A argument) {
        return f.apply(argument);
      }
    };
  }

  public static <T> La<T, T> self() {
    return new La<T, T>() {
      @Override
      public T la(T argument) {
        return argument;
      }
    };
  }

  public static <A, B> La<A, B> constant(final B value) {
    return new La<A, B>() {
      @Override
      public B la(A argument) {
        return value;
      }
    };
  }

  public static <A> La<A, Boolean> constantFalse() {
    return constant(Boolean.FALSE);
  }

  /** @return a function that tells whether its argument is not null */
  public static <T> La<T, Boolean> notNull() {
    return new La<T, Boolean>(Boolean.class) {
      @Override
      public Boolean la(T argument) {
        return argument != null;
      }
    };
  }

  /** @return a function that gives {@code defaultValue} where {@code f} gives null */
  public static <A, B> La<A, B> notNull(final La<A, B> f, final B defaultValue) {
    return new La<A, B>(f.myResultClass) {
      @Override
      public B la(A argument) {
        B r = f.la(argument);
        return r == null ? defaultValue : r;
      }
    };
  }

  /** @return a comparator by the values of {@code f}; nulls go first */
  public static <A, B extends Comparable<? super B>> Comparator<A> comparator(final La<A, B> f) {
    return (a, b) -> {
      B va = f.la(a);
      B vb = f.la(b);
      if (va == null) return vb == null ? 0 : -1;
      if (vb == null) return 1;
      return va.compareTo(vb);
    };
  }

  public static <A> La<A, Boolean> isEqual(final Object value) {
    return new La<A, Boolean>(Boolean.class) {
      @Override
      public Boolean la(A argument) {
        return Objects.equals(value, argument);
      }
    };
  }

  /** @return String.valueOf of the argument; null gives null */
  public static <A> La<A, String> stringValue() {
    return new La<A, String>(String.class) {
      @Override
      public String la(A argument) {
        return argument == null ? null : String.valueOf(argument);
      }
    };
  }

  /** @return the non-null values of {@code f} for the elements */
  @NotNull
  public static <A> LongList longList(@Nullable Iterable<? extends A> elements, @NotNull La<? super A, Long> f) {
    LongArray r = new LongArray();
    if (elements != null) {
      for (A e : elements) {
        Long v = f.la(e);
        if (v != null) r.add(v);
      }
    }
    return r;
  }
}
