/*
 * Holds one element, which may be null, as a list of size one. On the first write it hands
 * DelegatingList a list from createList holding that element, then drops its own reference to it.
 */
package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.List;

public class DelegatingSingleElementList<E> extends DelegatingList<E> {
  private E myElement;

  public DelegatingSingleElementList(E element) {
    myElement = element;
  }

  public static <E> DelegatingSingleElementList<E> create(E element) {
    return new DelegatingSingleElementList<>(element);
  }

  @Override
  protected final int initialStorageSize() {
    return 1;
  }

  @Override
  protected final E initialStorageGet(int index) {
    // Any index other than 0 throws, matching the fixed size of 1.
    if (index != 0)
      throw new IndexOutOfBoundsException(index + " should be 0");
    return myElement;
  }

  @Override
  protected final List<E> listFromStorage() {
    List<E> list = createList();
    list.add(myElement);
    return list;
  }

  protected List<E> createList() {
    return new ArrayList<>();
  }

  @Override
  protected final void clearStorage() {
    myElement = null;
  }
}
