/*
 * Singly linked node that pairs one sync event with the following node in a chain.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.SyncEvent;

class SyncEventNode<E extends SyncEvent> {
  final E event;
  SyncEventNode<E> next;

  public SyncEventNode(E event, SyncEventNode<E> next) {
    this.event = event;
    this.next = next;
  }
}
