// Replacement for the com.almworks.integers library: a receiver of long values.
package com.almworks.integers;

public interface LongCollector {
  void add(long value);

  default void addAll(LongIterable values) {
    for (LongIterator it : values) {
      add(it.value());
    }
  }

  default void addAll(long... values) {
    for (long value : values) {
      add(value);
    }
  }
}
