// Replacement for the com.almworks.integers library: a changeable map from ints to objects.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public interface WritableIntObjMap<T> extends Iterable<IntObjIterator<T>> {
  T get(int key);

  boolean containsKey(int key);

  /** Returns the previous value, or null. */
  T put(int key, T value);

  /** Returns the removed value, or null. */
  T remove(int key);

  int size();

  default boolean isEmpty() {
    return size() == 0;
  }

  void clear();

  @NotNull
  @Override
  IntObjIterator<T> iterator();

  default IntIterator keysIterator() {
    IntObjIterator<T> it = iterator();
    return new IntFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        myNext = it.next().left();
        return true;
      }
    };
  }

  /** A copy of the values, in iteration order. */
  default List<T> values() {
    List<T> r = new ArrayList<>(size());
    for (IntObjIterator<T> it : this) r.add(it.right());
    return r;
  }

  default void removeAll(IntIterable keys) {
    for (IntIterator it : keys) remove(it.value());
  }
}
