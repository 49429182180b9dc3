package com.almworks.structure.commons.perfstats;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the last elements added, up to the capacity.
 */
public class CircularBuffer<T> {
  private final int myCapacity;
  private final Deque<T> myElements;

  public CircularBuffer(int capacity) {
    myCapacity = capacity;
    myElements = new ArrayDeque<>(capacity);
  }

  public synchronized void add(T element) {
    if (myCapacity <= 0) return;
    if (myElements.size() == myCapacity) myElements.removeFirst();
    myElements.addLast(element);
  }

  /**
   * @return the elements, oldest first
   */
  public synchronized List<T> getElements() {
    return new ArrayList<>(myElements);
  }
}
