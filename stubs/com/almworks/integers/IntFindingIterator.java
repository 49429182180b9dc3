// Replacement for the com.almworks.integers library: base of int iterators that look up each next value on demand.
package com.almworks.integers;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public abstract class IntFindingIterator implements IntIterator {
  /** Set by findNext() to the value found. */
  protected int myNext;
  private int myValue;
  private boolean myHasValue;
  private boolean myFound;
  private boolean myDone;

  /** Stores the next value in myNext and returns true, or returns false at the end. */
  protected abstract boolean findNext() throws ConcurrentModificationException;

  @Override
  public boolean hasNext() {
    if (!myFound && !myDone) {
      myFound = findNext();
      myDone = !myFound;
    }
    return myFound;
  }

  @Override
  public IntIterator next() {
    if (!hasNext()) throw new NoSuchElementException();
    myValue = myNext;
    myHasValue = true;
    myFound = false;
    return this;
  }

  @Override
  public int value() {
    if (!myHasValue) throw new NoSuchElementException();
    return myValue;
  }
}
