/*
 * Buffers Jira change events, Structure history events and resync requests in three unbounded
 * blocking queues until a consumer drains them. Each record method wraps its input and hands it to
 * a shared add helper that trims an overfull queue before appending. drainEvents moves everything
 * out at once, splitting resync requests by whether they name a sync instance. The history queries
 * return fixed empty results, and the autosync notification does nothing.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSyncEventsManager implements SyncEventsManager {
  private static final Logger log = LoggerFactory.getLogger(LocalSyncEventsManager.class);

  /**
   * Per-queue cap; once a queue holds more than this many entries, the oldest are dropped on the
   * next add.
   */
  private static final int MAX_EVENTS_PER_BUFFER = 1000000;

  private final BlockingQueue<SyncEvent.Jira> myJiraEventsBuffer = new LinkedBlockingQueue<SyncEvent.Jira>();

  private final BlockingQueue<SyncEvent.Structure> myStructureEventsBuffer =
    new LinkedBlockingQueue<SyncEvent.Structure>();

  private final BlockingQueue<SyncInstanceData> myResyncRequestsBuffer = new LinkedBlockingQueue<SyncInstanceData>();

  @Override
  public void recordResyncRequest(SyncInstanceData data) {
    add(myResyncRequestsBuffer, data, "resync");
  }

  @Override
  public void recordJiraEvent(JiraChangeEvent event) {
    // Events are stamped with wall-clock time and the sync instance id bound to the current
    // thread, which is null outside a running sync.
    long timestamp = System.currentTimeMillis();
    Long runningSyncInstanceId = RunningSyncInstanceId.get();
    add(myJiraEventsBuffer, new SyncEvent.Jira(timestamp, runningSyncInstanceId, event), "jira");
  }

  @Override
  public void recordStructureEvent(HistoryEntry event) {
    add(myStructureEventsBuffer, new SyncEvent.Structure(event), "structure");
  }

  @Override
  public void recordAutosyncEnabled(long syncInstanceId) {

  }

  private static <T> void add(BlockingQueue<T> buffer, T event, String bufferName) {
    // E.g. with 1,000,005 items queued, the 5 oldest are polled and then the new item is appended,
    // leaving 1,000,001.
    int nExtraEvents = buffer.size() - MAX_EVENTS_PER_BUFFER;
    if (nExtraEvents > 0) { // if too many events in queue
      log.error("Dropping " + nExtraEvents + " events because there are too many events in the buffer " + bufferName);
      while (nExtraEvents-- > 0) {
        buffer.poll();
      }
    }

    buffer.add(event);
  }

  @Override
  public void drainEvents(WritableLongObjMap<SyncInstanceData> instanceResyncRequests,
      Collection<SyncInstanceData> oneTimeResyncRequests,
      Collection<SyncEvent.Jira> jiraEvents,
      Collection<SyncEvent.Structure> structureEvents,
      WritableLongIntMap enabledAutosyncs)
  {
    List<SyncInstanceData> resyncRequests = new ArrayList<SyncInstanceData>(myResyncRequestsBuffer.size());
    myResyncRequestsBuffer.drainTo(resyncRequests);
    // Requests with a nonzero instance id are keyed by it, so only the latest request per instance
    // survives and any displaced one is logged; id 0 marks a one-time request, kept in arrival
    // order.
    for (SyncInstanceData instanceData : resyncRequests) {
      if (instanceData.instanceId != 0) {
        SyncInstanceData expunged = instanceResyncRequests.put(instanceData.instanceId, instanceData);
        if (expunged != null) AOBasedSyncManager.log.info("expunged resync request {}", expunged);
      } else {
        oneTimeResyncRequests.add(instanceData);
      }
    }
    myJiraEventsBuffer.drainTo(jiraEvents);
    myStructureEventsBuffer.drainTo(structureEvents);
  }

  @Override
  public List<SyncEvent.Structure> getStructureEvents(long structureId, int fromVersion, int toVersion) {
    return Collections.emptyList();
  }

  @Override
  public int getLatestHistoryVersion(long structureId) {
    return 0;
  }
}
