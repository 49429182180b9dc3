package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractLongList;
import com.almworks.integers.LongSizedIterable;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * A growable list of longs kept in a bare long[]: element 0 holds the size, the values follow.
 * Meant for per-thread buffers that should not allocate for each use.
 */
public class NativeLongArray {
  @NotNull
  public static ThreadLocal<long[]> threadLocal(int initialCapacity) {
    return ThreadLocal.withInitial(() -> new long[initialCapacity + 1]);
  }

  public static void add(@NotNull ThreadLocal<long[]> holder, long value) {
    long[] array = holder.get();
    int size = size(array);
    if (size + 1 >= array.length) {
      array = Arrays.copyOf(array, Math.max(2, array.length * 2));
      holder.set(array);
    }
    array[size + 1] = value;
    array[0] = size + 1;
  }

  public static int size(@NotNull long[] array) {
    return (int) array[0];
  }

  public static void clear(@NotNull long[] array) {
    array[0] = 0;
  }

  /**
   * A view of the values, valid while the array is not changed.
   */
  @NotNull
  public static LongSizedIterable iterable(@NotNull long[] array) {
    return new AbstractLongList() {
      public int size() {
        return NativeLongArray.size(array);
      }

      public long get(int index) {
        return array[index + 1];
      }
    };
  }
}
