/*
 * Contract for collecting sync-relevant input: Jira change events, structure history entries,
 * resync requests and autosync enabling are recorded one at a time. drainEvents then hands
 * everything over in one call. Structure events can also be read back per structure between two
 * history versions.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.Collection;
import java.util.List;

public interface SyncEventsManager {
  void recordJiraEvent(JiraChangeEvent event);

  void recordStructureEvent(HistoryEntry historyEntry);

  void recordResyncRequest(SyncInstanceData syncInstance);

  void recordAutosyncEnabled(long instanceId);

  /**
   * Returns nothing; the results go into the writable containers and maps that the caller
   * supplies.
   */
  void drainEvents(WritableLongObjMap<SyncInstanceData> syncInstances, Collection<SyncInstanceData> resyncs, Collection<SyncEvent.Jira> jiraEvents, Collection<SyncEvent.Structure> structureEvents, WritableLongIntMap versions);

  List<SyncEvent.Structure> getStructureEvents(long structureId, int fromVersion, int toVersion);

  int getLatestHistoryVersion(long structureId);
}
