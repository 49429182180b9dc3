/*
 * Presents a view of a LongOpenHashSet with one value hidden: contains, size and iteration each
 * skip the excluded value. The base set is read live, not copied.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractLongSet;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;

import java.util.ConcurrentModificationException;

import org.jetbrains.annotations.NotNull;

public class ExcludingLongSet extends AbstractLongSet {
  private final LongOpenHashSet myBaseSet;
  private final long myExcludedValue;

  public ExcludingLongSet(LongOpenHashSet baseSet, long excludedValue) {
    if (baseSet == null) {
      throw new NullPointerException();
    }
    myBaseSet = baseSet;
    myExcludedValue = excludedValue;
  }

  @Override
  public boolean contains(long value) {
    return value != myExcludedValue && myBaseSet.contains(value);
  }

  @Override
  public int size() {
    int size = myBaseSet.size();
    // Subtracts one only when the excluded value is really in the base set. For example, a base of
    // {1, 5, 9} gives size 2 when 5 is excluded and size 3 when 7 is excluded.
    if (size > 0 && myBaseSet.contains(myExcludedValue)) {
      size--;
    }
    return size;
  }

  @NotNull
  @Override
  public LongIterator iterator() {
    return new LongFindingIterator() {
      private LongIterator myBaseIterator = myBaseSet.iterator();

      @Override
      protected boolean findNext() throws ConcurrentModificationException {
        while (myBaseIterator.hasNext()) {
          long value = myBaseIterator.nextValue();
          if (value != myExcludedValue) {
            // Stores the found value in the inherited myNext field and reports success; returning
            // false ends the iteration.
            myNext = value;
            return true;
          }
        }
        return false;
      }
    };
  }
}
