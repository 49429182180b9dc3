// Replacement for the com.almworks.integers library: iterates several int iterables one after another.
package com.almworks.integers;

public class IntConcatIterator extends IntFindingIterator {
  private final IntIterable[] myIterables;
  private int myIndex;
  private IntIterator myCurrent;

  public IntConcatIterator(IntIterable... iterables) {
    myIterables = iterables;
  }

  @Override
  protected boolean findNext() {
    while (myCurrent == null || !myCurrent.hasNext()) {
      if (myIndex >= myIterables.length) return false;
      myCurrent = myIterables[myIndex++].iterator();
    }
    myNext = myCurrent.nextValue();
    return true;
  }
}
