// Replacement for the com.almworks.integers library: long-to-int hash map over hppc's open hash map.
package com.almworks.integers.wrappers;

import com.almworks.integers.LongIntIterator;
import com.almworks.integers.WritableLongIntMap;
import com.carrotsearch.hppc.LongIntOpenHashMap;
import org.jetbrains.annotations.NotNull;

public class LongIntHppcOpenHashMap implements WritableLongIntMap {
  private final LongIntOpenHashMap myMap = new LongIntOpenHashMap();

  @Override
  public int get(long key) {
    return myMap.get(key);
  }

  @Override
  public boolean containsKey(long key) {
    return myMap.containsKey(key);
  }

  /** The value of the key found by the containsKey call just before. */
  public int lget() {
    return myMap.lget();
  }

  @Override
  public int put(long key, int value) {
    return myMap.put(key, value);
  }

  /** Adds delta to the key's value (absent counts as 0); returns the new value. */
  public int addTo(long key, int delta) {
    return myMap.addTo(key, delta);
  }

  @Override
  public int remove(long key) {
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
  public LongIntIterator iterator() {
    return new Entries();
  }

  private class Entries extends SlotIterator<LongIntIterator> implements LongIntIterator {
    Entries() {
      super(myMap.allocated);
    }

    @Override
    public long left() {
      return myMap.keys[slot()];
    }

    @Override
    public int right() {
      return myMap.values[slot()];
    }
  }
}
