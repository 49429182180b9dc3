package com.almworks.jira.structure.attribute.process;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the running attribute loading processes, so that a cache clear can make the intersecting
 * ones restart.
 */
public class AttributeProcessRegistry {
  private final Set<AttributeProcess> myProcesses = ConcurrentHashMap.newKeySet();

  @NotNull
  public AttributeProcess start(@NotNull AttributeProcessDimension dimension) {
    AttributeProcess process = new AttributeProcess(dimension);
    myProcesses.add(process);
    return process;
  }

  public void finish(@NotNull AttributeProcess process) {
    myProcesses.remove(process);
  }

  /**
   * Called when the cached data of the dimension is dropped.
   */
  public void interrupt(@NotNull AttributeProcessDimension dimension) {
    for (AttributeProcess process : myProcesses) {
      if (process.getDimension().intersects(dimension)) {
        process.requestRestart();
      }
    }
  }
}
