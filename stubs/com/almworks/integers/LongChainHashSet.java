// Replacement for the com.almworks.integers library: hash set of longs (same work as the open hash set).
package com.almworks.integers;

public class LongChainHashSet extends LongOpenHashSet {
}
