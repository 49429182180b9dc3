/*
 * Picks an events manager at construction and forwards every SyncEventsManager call to it
 * unchanged. On Data Center it uses a cluster-backed manager built on AO, the database provider
 * and history service; otherwise it uses a local one. On start, if the delegate is cluster-backed
 * and the reindex-monitor dark feature is on, it ensures the index monitor, turns on postponement
 * in the delegate and registers the delegate as a reindex listener. On stop it unregisters the
 * cluster delegate.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.customfield.index.IndexMonitorManager;
import com.almworks.jira.structure.event.index.IssueReindexTracker;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.CommonUtil;

import java.util.Collection;
import java.util.List;

public class DelegatingSyncEventsManager extends LifecycleAwareComponent implements SyncEventsManager {
  /**
   * Read once when the component is constructed, so the setting in effect then decides the
   * behaviour of startComponent.
   */
  private final boolean myEnableReindexMonitor = DarkFeatures.getBoolean("structure.delegatingSyncEventsManager.enableReindexMonitor");
  private final SyncEventsManager myDelegate;
  private final IndexMonitorManager myIndexMonitorManager;
  private final IssueReindexTracker myIssueReindexTracker;

  public DelegatingSyncEventsManager(AOHelper ao, StructureDatabaseProvider databaseProvider, HistoryService historyService, IssueReindexTracker issueReindexTracker, IndexMonitorManager indexMonitorManager) {
    myIndexMonitorManager = indexMonitorManager;
    myIssueReindexTracker = issueReindexTracker;
    // The choice is fixed for the component's lifetime; the start and stop hooks test the
    // delegate's type rather than repeating this check.
    if (CommonUtil.isDataCenter()) {
      myDelegate = new ClusterSyncEventsManager(ao, databaseProvider, historyService, ClusterSyncEventsManager.productionEnv());
    } else {
      myDelegate = new LocalSyncEventsManager();
    }
  }

  @Override
  public void recordJiraEvent(JiraChangeEvent event) {
    myDelegate.recordJiraEvent(event);
  }

  @Override
  public void recordStructureEvent(HistoryEntry event) {
    myDelegate.recordStructureEvent(event);
  }

  @Override
  public void recordResyncRequest(SyncInstanceData data) {
    myDelegate.recordResyncRequest(data);
  }

  @Override
  public void recordAutosyncEnabled(long syncInstanceId) {
    myDelegate.recordAutosyncEnabled(syncInstanceId);
  }

  @Override
  public void drainEvents(WritableLongObjMap<SyncInstanceData> instanceResyncRequests,
      Collection<SyncInstanceData> oneTimeResyncRequests,
      Collection<SyncEvent.Jira> jiraEvents,
      Collection<SyncEvent.Structure> structureEvents,
      WritableLongIntMap enabledAutosyncs) {
    myDelegate.drainEvents(instanceResyncRequests, oneTimeResyncRequests, jiraEvents, structureEvents, enabledAutosyncs);
  }

  @Override
  public List<SyncEvent.Structure> getStructureEvents(long structureId, int fromVersion, int toVersion) {
    return myDelegate.getStructureEvents(structureId, fromVersion, toVersion);
  }

  @Override
  public int getLatestHistoryVersion(long structureId) {
    return myDelegate.getLatestHistoryVersion(structureId);
  }

  protected void startComponent() throws Exception {
    // The index monitor is ensured before postponement is enabled and the delegate starts
    // receiving reindex notifications.
    if (myDelegate instanceof ClusterSyncEventsManager && myEnableReindexMonitor) {
      myIndexMonitorManager.ensureIndexMonitor();
      ((ClusterSyncEventsManager)myDelegate).enablePostponement();
      myIssueReindexTracker.addListener(((ClusterSyncEventsManager)myDelegate));
    }
  }

  protected void stopComponent() throws Exception {
    // Runs for any cluster delegate, even when the flag was off and startComponent never added it
    // as a listener.
    if (myDelegate instanceof ClusterSyncEventsManager) {
      myIssueReindexTracker.removeListener(((ClusterSyncEventsManager)myDelegate));
    }
  }
}
