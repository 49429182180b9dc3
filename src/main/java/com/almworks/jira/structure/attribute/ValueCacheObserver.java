/*
 * Fans each value cache event out to the listeners added so far, calling them in the order they
 * were added and passing the same arguments through unchanged.
 */
package com.almworks.jira.structure.attribute;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Passes the value cache events on to every added listener.
 */
public class ValueCacheObserver implements ValueCacheListener {
  /**
   * A copy-on-write list lets listeners be added while an event is being dispatched; each loop
   * walks the list as it stood when the loop began.
   */
  private final List<ValueCacheListener> myListeners = new CopyOnWriteArrayList<>();

  public void addListener(@NotNull ValueCacheListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void onNewCachedValue(int generation) {
    for (ValueCacheListener listener : myListeners) {
      listener.onNewCachedValue(generation);
    }
  }

  @Override
  public void onCachedValueGenerationChange(int oldGeneration, int newGeneration) {
    for (ValueCacheListener listener : myListeners) {
      listener.onCachedValueGenerationChange(oldGeneration, newGeneration);
    }
  }
}
