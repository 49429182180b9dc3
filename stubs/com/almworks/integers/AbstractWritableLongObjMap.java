// Replacement for the com.almworks.integers library: base of changeable long-to-object maps.
package com.almworks.integers;

public abstract class AbstractWritableLongObjMap<T> implements WritableLongObjMap<T> {
  public void removeAll(LongIterable keys) {
    for (LongIterator it : keys) remove(it.value());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (LongObjIterator<T> it : this) {
      if (sb.length() > 1) sb.append(", ");
      sb.append(it.left()).append('=').append(it.right());
    }
    return sb.append('}').toString();
  }
}
