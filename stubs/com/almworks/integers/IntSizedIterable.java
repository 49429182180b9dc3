// Replacement for the com.almworks.integers library: an int iterable that knows its size.
package com.almworks.integers;

public interface IntSizedIterable extends IntIterable {
  int size();

  default boolean isEmpty() {
    return size() == 0;
  }
}
