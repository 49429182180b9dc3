// Replacement for the com.almworks.integers library: a long iterable that knows its size.
package com.almworks.integers;

public interface LongSizedIterable extends LongIterable {
  int size();

  default boolean isEmpty() {
    return size() == 0;
  }
}
