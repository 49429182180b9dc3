// Replacement for the com.almworks.integers library: a receiver of int values.
package com.almworks.integers;

public interface IntCollector {
  void add(int value);

  default void addAll(IntIterable values) {
    for (IntIterator it : values) {
      add(it.value());
    }
  }
}
