package com.almworks.jira.structure.stateful;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps small state objects in memory under numeric ids, so that a later request can pick up what
 * a background job left, for example the result of a backup. Only the latest states are kept.
 */
public class StatefulManager {
  private static final int MAX_STATES = 1000;

  private long myLastId;
  private final Map<Long, Object> myStates = new LinkedHashMap<Long, Object>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
      return size() > MAX_STATES;
    }
  };

  public synchronized long putState(@NotNull Object state) {
    long id = ++myLastId;
    myStates.put(id, state);
    return id;
  }

  @NotNull
  public synchronized <T> T getState(long id, @NotNull Class<T> stateClass) throws StateException {
    Object state = myStates.get(id);
    if (!stateClass.isInstance(state)) {
      throw new StateException("no state " + id + " of " + stateClass.getSimpleName());
    }
    return stateClass.cast(state);
  }

  public static class StateException extends Exception {
    public StateException(String message) {
      super(message);
    }
  }
}
