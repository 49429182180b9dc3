/*
 * A set of one element kept in a field until the first add or remove; after that a HashSet takes
 * over every operation and the field is cleared. Before the switch the size stays 1, even when the
 * element is null.
 */
package com.almworks.jira.structure.util;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class DelegatingSingleElementSet<E> extends AbstractSet<E> {
  private E myElement;
  private Set<E> myDelegate;

  public DelegatingSingleElementSet(E element) {
    myElement = element;
  }

  public static <E> DelegatingSingleElementSet<E> create(E element) {
    return new DelegatingSingleElementSet<E>(element);
  }

  @Override
  public boolean add(E o) {
    // The held element goes into the new HashSet first, so adding an equal value returns false and
    // the size stays 1.
    if (myDelegate == null) {
      myDelegate = new HashSet<E>();
      myDelegate.add(myElement);
      myElement = null;
    }
    return myDelegate.add(o);
  }

  @Override
  public boolean contains(Object o) {
    return myDelegate == null ? Util.equals(myElement, o) : myDelegate.contains(o);
  }

  @Override
  public boolean remove(Object o) {
    if (myDelegate == null) {
      if (Util.equals(myElement, o)) {
        // Removing the only element switches to an empty HashSet rather than marking the field
        // empty, since size() reports 1 as long as no delegate exists.
        myDelegate = new HashSet<E>();
        myElement = null;
        return true;
      } else
        return false;
    } else
      return myDelegate.remove(o);
  }

  @Override
  public Iterator<E> iterator() {
    return myDelegate == null ? new InitialStorageIterator() : myDelegate.iterator();
  }

  @Override
  public int size() {
    return myDelegate == null ? 1 : myDelegate.size();
  }

  private class InitialStorageIterator implements Iterator<E> {
    private boolean myCalledNext;

    @Override
    public boolean hasNext() {
      return !myCalledNext;
    }

    @Override
    public E next() {
      if (!myCalledNext) {
        myCalledNext = true;
        return myElement;
      } else {
        throw new NoSuchElementException();
      }
    }

    @Override
    public void remove() {
      // Allowed only after next() and while the set is still on its single field; the removal goes
      // through the outer set.
      if (!myCalledNext || myDelegate != null) {
        throw new IllegalStateException();
      }
      DelegatingSingleElementSet.this.remove(myElement);
    }
  }
}
