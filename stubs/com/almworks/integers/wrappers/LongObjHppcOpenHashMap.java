// Replacement for the com.almworks.integers library: long-to-object hash map over hppc's open hash map.
package com.almworks.integers.wrappers;

import com.almworks.integers.AbstractWritableLongObjMap;
import com.almworks.integers.LongObjIterator;
import com.carrotsearch.hppc.LongObjectOpenHashMap;
import org.jetbrains.annotations.NotNull;

public class LongObjHppcOpenHashMap<T> extends AbstractWritableLongObjMap<T> {
  private final LongObjectOpenHashMap<T> myMap;

  public LongObjHppcOpenHashMap() {
    myMap = new LongObjectOpenHashMap<>();
  }

  public LongObjHppcOpenHashMap(int capacity) {
    myMap = new LongObjectOpenHashMap<>(Math.max(capacity, 4));
  }

  /** An empty map sized to take count entries without growing. */
  public static <T> LongObjHppcOpenHashMap<T> createForAdd(int count) {
    return new LongObjHppcOpenHashMap<>((int) (count / 0.75f) + 1);
  }

  @Override
  public T get(long key) {
    return myMap.get(key);
  }

  @Override
  public boolean containsKey(long key) {
    return myMap.containsKey(key);
  }

  /** The value of the key found by the containsKey call just before. */
  public T lget() {
    return myMap.lget();
  }

  @Override
  public T put(long key, T value) {
    return myMap.put(key, value);
  }

  @Override
  public T remove(long key) {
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
  public LongObjIterator<T> iterator() {
    return new Entries();
  }

  private class Entries extends SlotIterator<LongObjIterator<T>> implements LongObjIterator<T> {
    Entries() {
      super(myMap.allocated);
    }

    @Override
    public long left() {
      return myMap.keys[slot()];
    }

    @Override
    public T right() {
      return myMap.values[slot()];
    }
  }
}
