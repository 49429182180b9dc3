/*
 * Each node writes its host issue changes as database rows, and every node's drainEvents reads
 * them back, while structure changes come from the shared history service. Rows are read within a
 * window that starts LAG before the previous drain, and ids already handed over are filtered out,
 * so rows that other nodes commit late are still picked up. When postponement is on, events wait
 * in myPostponed until the reindex callbacks name their issue or until the timeout passes.
 * drainEvents and the reindex callbacks lock on the instance because they share myPostponed and
 * myReindexed. Resync requests and autosync settings go to a local manager.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.db.EventAO;
import com.almworks.jira.structure.event.index.IssueReindexListener;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import net.java.ao.DBParam;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.*;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * The events manager of a cluster: the changes of the host made on any node are shared through the
 * database (a row for each affected issue, with a negative type: the change type), the changes of
 * structures are read from the shared history. With postponement on, a change of an issue is
 * handed over only once the issue is reindexed on this node, or after a timeout.
 */
public class ClusterSyncEventsManager implements SyncEventsManager, IssueReindexListener {
  private static final Logger log = LoggerFactory.getLogger(ClusterSyncEventsManager.class);
  /**
   * Rows older than this, counted from the current drain, are deleted at the end of each drain.
   */
  private static final long KEEP_EVENTS = TimeUnit.HOURS.toMillis(1);
  /**
   * A postponed event is released without a reindex once more than this has passed since the drain
   * that read it.
   */
  private static final long POSTPONE_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
  /** Rows of other nodes may arrive late; rows are read again from this far back. */
  private static final long LAG = TimeUnit.SECONDS.toMillis(30);

  private final AOHelper myAO;
  private final HistoryService myHistoryService;
  private final Env myEnv;
  private final LocalSyncEventsManager myLocal = new LocalSyncEventsManager();
  /**
   * Maps row id to row timestamp; it holds the rows already read, so a row that shows up again in
   * an overlapping window is skipped.
   */
  private final Map<Long, Long> mySeenEvents = new HashMap<>();
  /**
   * Keys of the history entries already handed over; only keys still returned by the latest
   * history query are kept.
   */
  private final Set<Long> mySeenHistory = new HashSet<>();
  private final List<Postponed> myPostponed = new ArrayList<>();
  /**
   * Issue ids reindexed since the last drain; each release of postponed events clears it.
   */
  private final Set<Long> myReindexed = new HashSet<>();
  /**
   * Set at construction, so the first drain reads rows from LAG before the manager was created.
   */
  private long myLastDrain;
  private volatile boolean myPostponement;

  public interface Env {
    long now();
  }

  public static Env productionEnv() {
    return System::currentTimeMillis;
  }

  public ClusterSyncEventsManager(AOHelper ao, StructureDatabaseProvider databaseProvider, HistoryService historyService, Env env) {
    myAO = ao;
    myHistoryService = historyService;
    myEnv = env;
    myLastDrain = env.now();
  }

  public void enablePostponement() {
    myPostponement = true;
  }

  @Override
  public void recordJiraEvent(JiraChangeEvent event) {
    Long syncId = RunningSyncInstanceId.get();
    long now = myEnv.now();
    for (LongIterator it : event.getAffectedIssuesSorted()) {
      // The row id is a random long with the sign bit cleared, so it is never negative. The type
      // is stored as -1 - ordinal, so ordinal 0 gives -1 and ordinal 2 gives -3; every type is
      // negative, and reads and deletes select rows by TYPEID < 0.
      myAO.create(EventAO.class,
        new DBParam(EventAO.ID, ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE),
        new DBParam(EventAO.TIMESTAMP, now),
        new DBParam(EventAO.TYPEID, -1 - event.getChangeType().ordinal()),
        new DBParam(EventAO.ITEMID, it.value()),
        new DBParam(EventAO.ITEMSID, syncId == null ? null : String.valueOf(syncId)));
    }
  }

  @Override
  public void recordStructureEvent(HistoryEntry historyEntry) {
    // structure events are read from the shared history when drained
  }

  @Override
  public void recordResyncRequest(SyncInstanceData syncInstance) {
    myLocal.recordResyncRequest(syncInstance);
  }

  @Override
  public void recordAutosyncEnabled(long instanceId) {
    myLocal.recordAutosyncEnabled(instanceId);
  }

  @Override
  public synchronized void drainEvents(WritableLongObjMap<SyncInstanceData> syncInstances, Collection<SyncInstanceData> resyncs,
    Collection<SyncEvent.Jira> jiraEvents, Collection<SyncEvent.Structure> structureEvents, WritableLongIntMap versions)
  {
    // The local manager fills the instances, resyncs and versions; its Jira and structure events
    // go to throwaway lists because here those come from the database and the history.
    myLocal.drainEvents(syncInstances, resyncs, new ArrayList<>(), new ArrayList<>(), versions);
    long now = myEnv.now();
    // Example: if the last drain was at 100000 and now is 160000, rows from 70000 on are read, so
    // a row stamped 95000 that was committed late by another node is still seen.
    long from = myLastDrain - LAG;
    myLastDrain = now;
    List<EventAO> rows = new ArrayList<>(myAO.find(EventAO.class, AOHelper.whereGtEq(EventAO.TIMESTAMP, from), AOHelper.whereLt(EventAO.TYPEID, 0)));
    // Sorting by timestamp hands events over in time order across all nodes.
    rows.sort(Comparator.comparingLong(EventAO::getTimestamp));
    JiraChangeType[] types = JiraChangeType.values();
    for (EventAO row : rows) {
      // put returns the earlier timestamp for an id already read, and the row is then skipped.
      if (mySeenEvents.put(row.getId(), row.getTimestamp()) != null) continue;
      // Reverses the stored encoding: TYPEID -3 gives ordinal 2; an ordinal past the end of the
      // enum is skipped.
      int type = -1 - row.getTypeId();
      if (type >= types.length) continue;
      Long syncId = row.getItemSid() == null ? null : Long.valueOf(row.getItemSid());
      SyncEvent.Jira event = new SyncEvent.Jira(row.getTimestamp(), syncId, new IssueChangeEvent(types[type], row.getItemId(), null));
      // With postponement on, every new event waits and is stamped with this drain's time, not
      // with the row time.
      if (myPostponement) myPostponed.add(new Postponed(event, row.getItemId(), now));
      else jiraEvents.add(event);
    }
    // The release runs after the new rows are queued, so an event for an issue that was reindexed
    // since the last drain is let out in this same drain.
    releasePostponed(jiraEvents, now);
    // Ids older than this window can't be read again, because the next window starts at now - LAG,
    // which is later than from.
    mySeenEvents.values().removeIf(ts -> ts < from);
    Set<Long> currentHistory = new HashSet<>();
    for (HistoryEntry entry : myHistoryService.getEntries(new HistoryQuery(null, null, null, null, null, null, null, null, null, null,
      null, null, null, new Date(from), null, null)))
    {
      // Recorder entries are keyed by structure id and version; other entries fall back to their
      // hash code.
      long key = entry instanceof HistoryRecorder.Entry ? HistoryRecorder.entryId(((HistoryRecorder.Entry) entry).getStructureId(),
        ((HistoryRecorder.Entry) entry).getVersion()) : entry.hashCode();
      currentHistory.add(key);
      if (mySeenHistory.add(key)) structureEvents.add(new SyncEvent.Structure(entry));
    }
    // Drops keys of entries that are no longer returned, so the set stays no larger than the
    // current window.
    mySeenHistory.retainAll(currentHistory);
    myAO.delete(EventAO.class, AOHelper.whereLt(EventAO.TIMESTAMP, now - KEEP_EVENTS), AOHelper.whereLt(EventAO.TYPEID, 0));
  }

  /**
   * Example: an event postponed at 0 is released by a drain at 61000 (61000 > 60000) but not by
   * one at 60000, unless its issue was reindexed. Clearing myReindexed afterwards means a reindex
   * releases only events that were already postponed by this drain.
   */
  private void releasePostponed(Collection<SyncEvent.Jira> jiraEvents, long now) {
    for (Iterator<Postponed> it = myPostponed.iterator(); it.hasNext(); ) {
      Postponed p = it.next();
      if (myReindexed.contains(p.myIssueId) || now - p.myTime > POSTPONE_TIMEOUT) {
        jiraEvents.add(p.myEvent);
        it.remove();
      }
    }
    myReindexed.clear();
  }

  @Override
  public List<SyncEvent.Structure> getStructureEvents(long structureId, int fromVersion, int toVersion) {
    List<SyncEvent.Structure> r = new ArrayList<>();
    for (HistoryEntry entry : myHistoryService.getEntries(new HistoryQuery(null, null, null,
      LongArray.create(structureId), null, null, null, null, null, null, null, null, null, null, null, null)))
    {
      // Every entry is cast to the recorder's entry type to read its version.
      int version = ((HistoryRecorder.Entry) entry).getVersion();
      // The range excludes fromVersion and includes toVersion: 3 to 5 returns versions 4 and 5.
      if (version > fromVersion && version <= toVersion) r.add(new SyncEvent.Structure(entry));
    }
    return r;
  }

  @Override
  public int getLatestHistoryVersion(long structureId) {
    List<HistoryEntry> entries = myHistoryService.getEntries(new HistoryQuery(null, null, null,
      LongArray.create(structureId), null, null, null, null, null, null, null, null, null, null, null, null));
    // Returns the highest version in the structure's history, or 0 if it has none.
    return entries.stream().mapToInt(e -> ((HistoryRecorder.Entry) e).getVersion()).max().orElse(0);
  }

  @Override
  public synchronized void reindexDone(LongSizedIterable issueIds) {
    // Issue ids are only recorded here; the next drain releases their events.
    for (LongIterator it : issueIds) myReindexed.add(it.value());
  }

  @Override
  public synchronized void fullReindexDone() {
    // A full reindex marks every issue that is currently postponed as reindexed.
    myPostponed.forEach(p -> myReindexed.add(p.myIssueId));
  }

  @Override
  public synchronized void projectReindexDone(long projectId) {
    // Every postponed issue is marked, whatever its project.
    myPostponed.forEach(p -> myReindexed.add(p.myIssueId));
  }

  /**
   * An event held back, with its issue id and the time of the drain that read it.
   */
  private static class Postponed {
    final SyncEvent.Jira myEvent;
    final long myIssueId;
    final long myTime;

    Postponed(SyncEvent.Jira event, long issueId, long time) {
      myEvent = event;
      myIssueId = issueId;
      myTime = time;
    }
  }
}
