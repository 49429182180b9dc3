/*
 * Singly linked, append-only collection of sync events behind a sentinel head node, whose nodes
 * are exposed so a list can be built over an existing chain. Iteration follows next links from
 * head.next, and size counts by a full traversal, so it takes linear time.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.util.La;
import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.Nullable;

class SyncEventList<E extends SyncEvent> extends AbstractCollection<E> {
  private final SyncEventNode<E> head = new SyncEventNode<>(null, null);
  private SyncEventNode<E> last = head;

  public SyncEventList() {}

  /**
   * Views an existing chain; with a null last, add throws and the list is read-only, while
   * iteration still follows next links from first.
   */
  public SyncEventList(SyncEventNode<E
> first,
@Nullable SyncEventNode<E> last)
  {
    this.head.next = first;
    this.last = last;
  }

  @Nullable
  public SyncEventNode<E> getFirst() {
    return head.next;
  }

  @Nullable
  public SyncEventNode<E> getLast() {
    // The sentinel head marks an empty list and is reported as null.
    return last == head ? null : last;
  }

  /**
   * Scans the whole chain and returns the last node whose event passes the filter, or null when
   * none does.
   */
  public SyncEventNode<E> findLast(La<? super E, Boolean> filter) {
    SyncEventNode<E> match = null;
    for (SyncEventNode<E> p = head.next; p != null; p = p.next) {
      if (filter.accepts(p.event)) {
        match = p;
      }
    }
    return match;
  }

  @Override
  public boolean add(E e) {
    if (last == null) {
      throw new UnsupportedOperationException();
    }
    last.next = new SyncEventNode<E>(e, null);
    last = last.next;
    // Covers a list built with a null first node but a non-null last, where linking after last
    // does not reach head.
    if (head.next == null) {
      head.next = last;
    }
    return true;
  }

  @Override
  public void clear() {
    head.next = null;
    // A read-only list, with null last, stays read-only after clearing.
    if (last != null) {
      last = head;
    }
  }

  @Override
  public Iterator<E> iterator() {
    return new Itr();
  }

  @Override
  public int size() {
    return Iterators.size(iterator());
  }

  @Override
  public boolean isEmpty() {
    return head.next == null;
  }

  public class Itr implements Iterator<E> {
    SyncEventNode<E> next = head.next;

    public boolean hasNext() {
      return next != null;
    }

    public E next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      E event = next.event;
      next = next.next;
      return event;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
