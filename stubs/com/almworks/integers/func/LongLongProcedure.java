// Replacement for the com.almworks.integers library: a callback that takes two longs.
package com.almworks.integers.func;

public interface LongLongProcedure {
  void invoke(long a, long b);
}
