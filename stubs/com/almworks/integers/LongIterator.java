// Replacement for the com.almworks.integers library: iterator over long values; next() moves to the next value, value() reads it.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface LongIterator extends LongIterable, Iterator<LongIterator> {
  LongIterator EMPTY = new LongFindingIterator() {
    @Override
    protected boolean findNext() {
      return false;
    }
  };

  /** The value the last next() moved to. */
  long value() throws NoSuchElementException;

  default long nextValue() {
    return next().value();
  }

  @NotNull
  @Override
  default LongIterator iterator() {
    return this;
  }
}
