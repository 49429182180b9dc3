// Replacement for the com.almworks.integers library: a source of long iterators.
package com.almworks.integers;

import org.jetbrains.annotations.NotNull;

public interface LongIterable extends Iterable<LongIterator> {
  @NotNull
  @Override
  LongIterator iterator();
}
