/*
 * Shows a primitive long set as a Set<Long>: adds, lookups and removals go straight to the wrapped
 * set, and AbstractSet builds the other operations on iterator and size.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongIterator;
import com.almworks.integers.WritableLongSet;
import org.jetbrains.annotations.NotNull;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set of boxed longs over a primitive long set, which holds the values.
 */
public class LongSetAdapter extends AbstractSet<Long> {
  private final WritableLongSet mySet;

  public LongSetAdapter(@NotNull WritableLongSet set) {
    mySet = set;
  }

  @Override
  public boolean add(Long value) {
    // include returns true only when the value was absent, as Set.add requires; a null argument
    // fails on unboxing.
    return mySet.include(value);
  }

  @Override
  public boolean contains(Object o) {
    // Only Long objects can be contained: Integer 5 is not found, while Long 5 may be.
    return o instanceof Long && mySet.contains((Long) o);
  }

  @Override
  public boolean remove(Object o) {
    return o instanceof Long && mySet.exclude((Long) o);
  }

  @Override
  public void clear() {
    mySet.clear();
  }

  @NotNull
  @Override
  public Iterator<Long> iterator() {
    // Iterates a copy, so that remove() through the iterator is safe.
    LongIterator it = mySet.toArray().iterator();
    return new Iterator<Long>() {
      private long myLast;

      public boolean hasNext() {
        return it.hasNext();
      }

      public Long next() {
        myLast = it.nextValue();
        return myLast;
      }

      public void remove() {
        // The value last returned by next is removed from the wrapped set, not from the copy being
        // iterated.
        mySet.exclude(myLast);
      }
    };
  }

  @Override
  public int size() {
    return mySet.size();
  }
}
