// Replacement for the com.almworks.integers library: hash set of longs over hppc's open hash set.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

import java.util.ConcurrentModificationException;

/**
 * Delegates each operation to an hppc open hash set; its iterator scans the allocated flags in
 * slot order and throws ConcurrentModificationException if the element count has changed since the
 * iterator was made.
 */
public class LongOpenHashSet extends AbstractLongSet implements WritableLongSet {
  private final com.carrotsearch.hppc.LongOpenHashSet mySet;

  public LongOpenHashSet() {
    mySet = new com.carrotsearch.hppc.LongOpenHashSet();
  }

  public LongOpenHashSet(int capacity) {
    mySet = new com.carrotsearch.hppc.LongOpenHashSet(Math.max(capacity, 4));
  }

  public static LongOpenHashSet createFrom(LongIterable values) {
    LongOpenHashSet r = new LongOpenHashSet(values instanceof LongSizedIterable ? ((LongSizedIterable) values).size() : 16);
    r.addAll(values);
    return r;
  }

  public static LongOpenHashSet createFrom(long[] values) {
    LongOpenHashSet r = new LongOpenHashSet(values.length);
    r.addAll(values);
    return r;
  }

  /** An empty set sized to take count values without growing. */
  public static LongOpenHashSet createForAdd(int count) {
    return new LongOpenHashSet((int) (count / 0.75f) + 1);
  }

  @Override
  public boolean contains(long value) {
    return mySet.contains(value);
  }

  @Override
  public int size() {
    return mySet.size();
  }

  @Override
  public boolean include(long value) {
    return mySet.add(value);
  }

  @Override
  public boolean exclude(long value) {
    return mySet.remove(value);
  }

  @Override
  public void clear() {
    mySet.clear();
  }

  @Override
  public LongArray toArray() {
    return new LongArray(mySet.toArray());
  }

  @NotNull
  @Override
  public LongIterator iterator() {
    return new LongFindingIterator() {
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
