// Replacement for the com.almworks.integers library: helpers that make int iterators.
package com.almworks.integers;

public class IntIterators {
  public static IntIterator concat(IntIterable... iterables) {
    return new IntConcatIterator(iterables);
  }
}
