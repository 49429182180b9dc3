// Replacement for the com.almworks.integers library: base of (long, long) pair iterators that look up each next pair on demand.
package com.almworks.integers;

import java.util.NoSuchElementException;

public abstract class LongLongFindingIterator implements LongLongIterator {
  /** Set by findNext() to the pair found. */
  protected long myNextLeft;
  protected long myNextRight;
  private long myLeft;
  private long myRight;
  private boolean myHasValue;
  private boolean myFound;
  private boolean myDone;

  /** Stores the next pair in myNextLeft/myNextRight and returns true, or returns false at the end. */
  protected abstract boolean findNext();

  @Override
  public boolean hasNext() {
    if (!myFound && !myDone) {
      myFound = findNext();
      myDone = !myFound;
    }
    return myFound;
  }

  @Override
  public LongLongIterator next() {
    if (!hasNext()) throw new NoSuchElementException();
    myLeft = myNextLeft;
    myRight = myNextRight;
    myHasValue = true;
    myFound = false;
    return this;
  }

  @Override
  public long left() {
    if (!myHasValue) throw new NoSuchElementException();
    return myLeft;
  }

  @Override
  public long right() {
    if (!myHasValue) throw new NoSuchElementException();
    return myRight;
  }
}
