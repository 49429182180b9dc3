// Replacement for the com.almworks.integers library: a set of longs that iterates in ascending order.
package com.almworks.integers;

public interface LongSortedSet extends LongSet {
}
