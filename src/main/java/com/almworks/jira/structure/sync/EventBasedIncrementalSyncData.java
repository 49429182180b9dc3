/*
 * Wraps the Jira and Structure sync events gathered for one incremental sync and derives sorted,
 * deduplicated id lists from them on demand. Jira issue ids are merged from each event's affected
 * issues, optionally filtered by change type, and cached together with the type set used to build
 * them. Changed Structure rows and the former parents of moved or removed rows are computed
 * together in one pass over the history changes. Changed issue ids are derived from those changed
 * rows through the row manager.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSetBuilder;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBasedIncrementalSyncData implements IncrementalSyncData {
  private static final Logger log = LoggerFactory.getLogger(EventBasedIncrementalSyncData.class);

  private final List<SyncEvent.Jira> myJiraEvents;
  private final List<SyncEvent.Structure> myStructureEvents;
  private final RowManager myRowManager;

  /**
   * Lazily filled caches, null until first requested; the Jira cache is valid only for the type
   * set stored in myCachedJiraChangeEventTypes.
   */
  private LongList myJiraChangedIssuesSorted;
  private Set<JiraChangeType> myCachedJiraChangeEventTypes;
  private LongList myStructureChangedRowsSorted;
  private LongList myStructureChangedIssuesSorted;
  private LongList myPreviousParentRowsSorted;

  public EventBasedIncrementalSyncData(RowManager rowManager,
    List<SyncEvent.Jira> jiraEvents,
    List<SyncEvent.Structure> structureEvents
  ) {
    myJiraEvents = jiraEvents;
    myStructureEvents = structureEvents;
    myRowManager = rowManager;
  }

  @Override
  @NotNull
  public List<SyncEvent.Jira> getJiraEvents() {
    return myJiraEvents;
  }

  @Override
  @NotNull
  public List<SyncEvent.Structure> getStructureEvents() {
    return myStructureEvents;
  }

  @Override
  @NotNull
  public LongList getJiraChangedIssuesSorted(JiraChangeType... eventTypes) {
    // A null varargs array yields an empty list, whereas an empty array means no filtering, so
    // every event's issues are included.
    if (eventTypes == null) {
      return LongList.EMPTY;
    }

    Set<JiraChangeType> typesSet = ImmutableSet.copyOf(eventTypes);
    // ImmutableSet equality ignores order and duplicates, so (A, B) and (B, A, A) share the cache;
    // only the latest set is kept, so calling with (A), then (B), then (A) rebuilds three times.
    if (myJiraChangedIssuesSorted == null || !typesSet.equals(myCachedJiraChangeEventTypes)) {
      LongSetBuilder builder = new LongSetBuilder();
      for (SyncEvent.Jira jiraEvent : myJiraEvents) {
        if (!typesSet.isEmpty() && !typesSet.contains(jiraEvent.getEvent().getChangeType()))
          continue;
        builder.addAll(jiraEvent.getAffectedIssuesSorted());
      }
      // The set builder merges and deduplicates, so an issue affected by several events appears
      // once in the sorted result.
      myJiraChangedIssuesSorted = builder.commitToArray();
      myCachedJiraChangeEventTypes = typesSet;
    }
    return myJiraChangedIssuesSorted;
  }

  @Override
  @NotNull
  public LongList getStructureChangedRowsSorted() {
    if (myStructureChangedRowsSorted == null) {
      calcStructureSets();
    }
    return myStructureChangedRowsSorted;
  }

  @Override
  @NotNull
  public LongList getStructureChangedIssuesSorted() {
    if (myStructureChangedIssuesSorted == null) {
      // Derived from the changed row ids, so the first call here also runs calcStructureSets
      // through getStructureChangedRowsSorted.
      myStructureChangedIssuesSorted =
        myRowManager.collectIssueIds(getStructureChangedRowsSorted(), true, new LongSetBuilder()).toList();
    }
    return myStructureChangedIssuesSorted;
  }

  @Override
  @NotNull
  public LongList getPreviousParentRowsSorted() {
    if (myPreviousParentRowsSorted == null) {
      // Both structure lists are filled by the same pass, so whichever getter runs first computes
      // both.
      calcStructureSets();
    }
    return myPreviousParentRowsSorted;
  }

  /**
   * ADD and COPY mark every row of the change's forest, MOVE marks only the forest roots, and
   * REMOVE marks every row; MOVE and REMOVE also record the last element of pathFrom as a previous
   * parent. Other operations are logged and skipped.
   */
  private void calcStructureSets() {
    LongSetBuilder structureChangedRows = new LongSetBuilder();
    LongSetBuilder previousParentsRows = new LongSetBuilder();

    for (SyncEvent.Structure structureEvent : myStructureEvents) {
      for (HistoryEntry.Change change : structureEvent.getHistoryEntry().getChanges()) {
        LongList pathFrom = change.getPathFrom();
        switch (change.getOperation()) {
          case ADD:
          case COPY:
            structureChangedRows.addAll(change.getForest().getRows());
            break;
          case MOVE:
            structureChangedRows.addAll(change.getForest().getRoots());
            // for moved rows, the destination parent data has not changed, don't add
            if (!pathFrom.isEmpty()) previousParentsRows.addAll(pathFrom.get(pathFrom.size() - 1));
            break;
          case REMOVE:
            structureChangedRows.addAll(change.getForest().getRows());
            // An empty pathFrom contributes no previous parent; otherwise its last element is
            // taken, e.g. path [10, 25] records 25.
            if (!pathFrom.isEmpty()) previousParentsRows.addAll(pathFrom.get(pathFrom.size() - 1));
            break;
          default:
            log.warn("Unknown operation in Structure change {}", change);
        }
      }
    }

    // Assigning both fields here makes the null checks in both getters pass from now on.
    myStructureChangedRowsSorted = structureChangedRows.commitToArray();
    myPreviousParentRowsSorted = previousParentsRows.commitToArray();
  }

  @Override
  public String toString() {
    return "EventBasedIncrementalSyncData{" +
      "myJiraEvents=" + myJiraEvents +
      ", myStructureEvents=" + myStructureEvents +
      '}';
  }
}
