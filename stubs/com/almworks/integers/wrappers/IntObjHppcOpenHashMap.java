// Replacement for the com.almworks.integers library: int-to-object hash map over hppc's open hash map.
package com.almworks.integers.wrappers;

import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.IntObjIterator;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import org.jetbrains.annotations.NotNull;

public class IntObjHppcOpenHashMap<T> implements WritableIntObjMap<T> {
  private final IntObjectOpenHashMap<T> myMap;

  public IntObjHppcOpenHashMap() {
    myMap = new IntObjectOpenHashMap<>();
  }

  public IntObjHppcOpenHashMap(int capacity) {
    myMap = new IntObjectOpenHashMap<>(Math.max(capacity, 4));
  }

  /** An empty map sized to take count entries without growing. */
  public static <T> IntObjHppcOpenHashMap<T> createForAdd(int count) {
    return new IntObjHppcOpenHashMap<>((int) (count / 0.75f) + 1);
  }

  @Override
  public T get(int key) {
    return myMap.get(key);
  }

  @Override
  public boolean containsKey(int key) {
    return myMap.containsKey(key);
  }

  /** The value of the key found by the containsKey call just before. */
  public T lget() {
    return myMap.lget();
  }

  @Override
  public T put(int key, T value) {
    return myMap.put(key, value);
  }

  @Override
  public T remove(int key) {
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
  public IntObjIterator<T> iterator() {
    return new Entries();
  }

  private class Entries extends SlotIterator<IntObjIterator<T>> implements IntObjIterator<T> {
    Entries() {
      super(myMap.allocated);
    }

    @Override
    public int left() {
      return myMap.keys[slot()];
    }

    @Override
    public T right() {
      return myMap.values[slot()];
    }
  }
}
