// Replacement for the com.almworks.integers library: base of long sets with equals/hashCode/toString over the values.
package com.almworks.integers;

public abstract class AbstractLongSet implements LongSet {
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LongSet)) return false;
    LongSet other = (LongSet) o;
    return other.size() == size() && containsAll(other);
  }

  @Override
  public int hashCode() {
    int h = 0;
    for (LongIterator it : this) h += Long.hashCode(it.value());
    return h;
  }

  @Override
  public String toString() {
    LongArray values = toArray();
    values.sort();
    return values.toString();
  }
}
