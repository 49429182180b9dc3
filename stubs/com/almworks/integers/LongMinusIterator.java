// Replacement for the com.almworks.integers library: the values of one ascending iterator that another ascending iterator lacks.
package com.almworks.integers;

public class LongMinusIterator extends LongFindingIterator {
  private final LongIterator myInclude;
  private final LongIterator myExclude;
  private boolean myHasExcluded;
  private long myExcluded;

  public LongMinusIterator(LongIterator include, LongIterator exclude) {
    myInclude = include;
    myExclude = exclude;
  }

  @Override
  protected boolean findNext() {
    while (myInclude.hasNext()) {
      long value = myInclude.nextValue();
      while ((!myHasExcluded || myExcluded < value) && myExclude.hasNext()) {
        myExcluded = myExclude.nextValue();
        myHasExcluded = true;
      }
      if (!myHasExcluded || myExcluded != value) {
        myNext = value;
        return true;
      }
    }
    return false;
  }
}
