// Replacement for the com.almworks.integers library: iterator over (long, long) pairs; next() moves, left() and right() read the pair.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface LongLongIterator extends Iterator<LongLongIterator>, Iterable<LongLongIterator> {
  long left() throws NoSuchElementException;

  long right() throws NoSuchElementException;

  @NotNull
  @Override
  default Iterator<LongLongIterator> iterator() {
    return this;
  }
}
