// Replacement for the com.almworks.integers library: iterator over (long, T) pairs; next() moves, left() and right() read the pair.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface LongObjIterator<T> extends Iterator<LongObjIterator<T>>, Iterable<LongObjIterator<T>> {
  long left() throws NoSuchElementException;

  T right() throws NoSuchElementException;

  @NotNull
  @Override
  default Iterator<LongObjIterator<T>> iterator() {
    return this;
  }
}
