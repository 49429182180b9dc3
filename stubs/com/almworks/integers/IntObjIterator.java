// Replacement for the com.almworks.integers library: iterator over (int, T) pairs; next() moves, left() and right() read the pair.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface IntObjIterator<T> extends Iterator<IntObjIterator<T>>, Iterable<IntObjIterator<T>> {
  int left() throws NoSuchElementException;

  T right() throws NoSuchElementException;

  @NotNull
  @Override
  default Iterator<IntObjIterator<T>> iterator() {
    return this;
  }
}
