// Replacement for the com.almworks.integers library: long-to-long hash map over hppc's open hash map.
package com.almworks.integers.wrappers;

import com.almworks.integers.LongLongIterator;
import com.almworks.integers.WritableLongLongMap;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import org.jetbrains.annotations.NotNull;

/**
 * Delegates to an hppc map, where absent keys read as 0; the iterator is its own entry, reading
 * the slot that next() last reached.
 */
public class LongLongHppcOpenHashMap implements WritableLongLongMap {
  private final LongLongOpenHashMap myMap = new LongLongOpenHashMap();

  @Override
  public long get(long key) {
    return myMap.get(key);
  }

  @Override
  public boolean containsKey(long key) {
    return myMap.containsKey(key);
  }

  /** The value of the key found by the containsKey call just before. */
  public long lget() {
    return myMap.lget();
  }

  @Override
  public long put(long key, long value) {
    return myMap.put(key, value);
  }

  @Override
  public long remove(long key) {
    return myMap.remove(key);
  }

  @Override
  public int size() {
    return myMap.size();
  }

  @Override
  public void clear() {
    myMap.clear();
  }

  @NotNull
  @Override
  public LongLongIterator iterator() {
    return new Entries();
  }

  private class Entries extends SlotIterator<LongLongIterator> implements LongLongIterator {
    Entries() {
      super(myMap.allocated);
    }

    @Override
    public long left() {
      return myMap.keys[slot()];
    }

    @Override
    public long right() {
      return myMap.values[slot()];
    }
  }
}
