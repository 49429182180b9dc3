// Replacement for the com.almworks.integers library: a changeable set of longs kept in ascending order.
package com.almworks.integers;

public interface WritableLongSortedSet extends LongSortedSet, WritableLongSet {
}
