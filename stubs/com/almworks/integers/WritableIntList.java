// Replacement for the com.almworks.integers library: a changeable indexed list of ints.
package com.almworks.integers;

public interface WritableIntList extends IntList, IntCollector {
  void set(int index, int value);

  int removeAt(int index);
}
