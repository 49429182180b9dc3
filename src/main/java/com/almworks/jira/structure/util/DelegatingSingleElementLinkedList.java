/*
 * A single-element list whose copy on first write is a LinkedList instead of the default
 * ArrayList.
 */
package com.almworks.jira.structure.util;

import java.util.LinkedList;
import java.util.List;

public class DelegatingSingleElementLinkedList<E> extends DelegatingSingleElementList<E> {
  public DelegatingSingleElementLinkedList(E element) {
    super(element);
  }

  @Override
  protected List<E> createList() {
    return new LinkedList<>();
  }
}
