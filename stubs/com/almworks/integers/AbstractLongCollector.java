// Replacement for the com.almworks.integers library: base of collectors that only need add(long).
package com.almworks.integers;

public abstract class AbstractLongCollector implements LongCollector {
}
