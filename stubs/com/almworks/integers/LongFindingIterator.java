// Replacement for the com.almworks.integers library: base of long iterators that look up each next value on demand.
package com.almworks.integers;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public abstract class LongFindingIterator implements LongIterator {
  /** Set by findNext() to the value found. */
  protected long myNext;
  private long myValue;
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
  public LongIterator next() {
    if (!hasNext()) throw new NoSuchElementException();
    myValue = myNext;
    myHasValue = true;
    myFound = false;
    return this;
  }

  @Override
  public long value() {
    if (!myHasValue) throw new NoSuchElementException();
    return myValue;
  }
}
