// Replacement for the com.almworks.integers library: walks the filled slots of an hppc open hash map.
package com.almworks.integers.wrappers;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class SlotIterator<I> implements Iterator<I> {
  private final boolean[] myAllocated;
  private int mySlot = -1;
  private int myNextSlot = -1;

  SlotIterator(boolean[] allocated) {
    myAllocated = allocated;
  }

  @Override
  public boolean hasNext() {
    if (myNextSlot <= mySlot) {
      myNextSlot = mySlot + 1;
      while (myNextSlot < myAllocated.length && !myAllocated[myNextSlot]) myNextSlot++;
    }
    return myNextSlot < myAllocated.length;
  }

  @SuppressWarnings("unchecked")
  @Override
  public I next() {
    if (!hasNext()) throw new NoSuchElementException();
    mySlot = myNextSlot;
    return (I) this;
  }

  /** The slot next() moved to. */
  protected int slot() {
    if (mySlot < 0) throw new NoSuchElementException();
    return mySlot;
  }
}
