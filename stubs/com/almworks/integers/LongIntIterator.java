// Replacement for the com.almworks.integers library: iterator over (long, int) pairs; next() moves, left() and right() read the pair.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface LongIntIterator extends Iterator<LongIntIterator>, Iterable<LongIntIterator> {
  long left() throws NoSuchElementException;

  int right() throws NoSuchElementException;

  @NotNull
  @Override
  default Iterator<LongIntIterator> iterator() {
    return this;
  }
}
