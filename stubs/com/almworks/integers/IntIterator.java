// Replacement for the com.almworks.integers library: iterator over int values; next() moves to the next value, value() reads it.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface IntIterator extends IntIterable, Iterator<IntIterator> {
  IntIterator EMPTY = new IntFindingIterator() {
    @Override
    protected boolean findNext() {
      return false;
    }
  };

  /** The value the last next() moved to. */
  int value() throws NoSuchElementException;

  default int nextValue() {
    return next().value();
  }

  @NotNull
  @Override
  default IntIterator iterator() {
    return this;
  }

  /** Iterates one value. */
  class Single extends IntFindingIterator {
    private final int myValue;
    private boolean myPassed;

    public Single(int value) {
      myValue = value;
    }

    @Override
    protected boolean findNext() {
      if (myPassed) return false;
      myPassed = true;
      myNext = myValue;
      return true;
    }
  }
}
