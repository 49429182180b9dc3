// Replacement for the com.almworks.integers library: base of long lists with equals/hashCode/toString over the values.
package com.almworks.integers;

import java.util.Arrays;

public abstract class AbstractLongList implements LongList {
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LongList)) return false;
    LongList other = (LongList) o;
    int size = size();
    if (other.size() != size) return false;
    for (int i = 0; i < size; i++) {
      if (other.get(i) != get(i)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int h = 1;
    for (int i = 0, n = size(); i < n; i++) h = 31 * h + Long.hashCode(get(i));
    return h;
  }

  @Override
  public String toString() {
    return Arrays.toString(toNativeArray());
  }
}
