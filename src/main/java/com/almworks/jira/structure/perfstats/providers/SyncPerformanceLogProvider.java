/*
 * Returns the sync event log collected by SyncObserver as this provider's node, passing through
 * whatever the observer returns, which may be null as the annotation allows.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.perfstats.observers.SyncObserver;

import org.jetbrains.annotations.Nullable;

public class SyncPerformanceLogProvider implements PerformanceLogProvider {
  private final SyncObserver mySyncObserver;

  public SyncPerformanceLogProvider(SyncObserver syncObserver) {
    mySyncObserver = syncObserver;
  }

  @Nullable
  @Override
  public NodeInfo getLogs() {
    return mySyncObserver.getSyncEvents();
  }
}
