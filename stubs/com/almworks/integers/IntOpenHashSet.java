// Replacement for the com.almworks.integers library: hash set of ints over hppc's open hash set.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.ConcurrentModificationException;

public class IntOpenHashSet implements WritableIntSet {
  private final com.carrotsearch.hppc.IntOpenHashSet mySet;

  public IntOpenHashSet() {
    mySet = new com.carrotsearch.hppc.IntOpenHashSet();
  }

  public IntOpenHashSet(int capacity) {
    mySet = new com.carrotsearch.hppc.IntOpenHashSet(Math.max(capacity, 4));
  }

  @Override
  public boolean contains(int value) {
    return mySet.contains(value);
  }

  @Override
  public int size() {
    return mySet.size();
  }

  @Override
  public boolean include(int value) {
    return mySet.add(value);
  }

  @Override
  public boolean exclude(int value) {
    return mySet.remove(value);
  }

  @Override
  public void clear() {
    mySet.clear();
  }

  @NotNull
  @Override
  public IntIterator iterator() {
    return new IntFindingIterator() {
      private final int myAssigned = mySet.assigned;
      private int mySlot;

      @Override
      protected boolean findNext() {
        if (mySet.assigned != myAssigned) throw new ConcurrentModificationException();
        boolean[] allocated = mySet.allocated;
        while (mySlot < allocated.length && !allocated[mySlot]) mySlot++;
        if (mySlot >= allocated.length) return false;
        myNext = mySet.keys[mySlot++];
        return true;
      }
    };
  }
}
