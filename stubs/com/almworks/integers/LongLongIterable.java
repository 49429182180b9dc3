// Replacement for the com.almworks.integers library: a source of (long, long) pair iterators.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

public interface LongLongIterable extends Iterable<LongLongIterator> {
  @NotNull
  @Override
  LongLongIterator iterator();
}
