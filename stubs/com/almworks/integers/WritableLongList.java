// Replacement for the com.almworks.integers library: a changeable indexed list of longs.
package com.almworks.integers;

public interface WritableLongList extends LongList, LongCollector {
  void sortUnique();
}
