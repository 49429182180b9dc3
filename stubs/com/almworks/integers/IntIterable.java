// Replacement for the com.almworks.integers library: a source of int iterators.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

public interface IntIterable extends Iterable<IntIterator> {
  @NotNull
  @Override
  IntIterator iterator();
}
