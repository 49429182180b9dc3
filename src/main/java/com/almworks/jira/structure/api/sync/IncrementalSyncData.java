package com.almworks.jira.structure.api.sync;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.JiraChangeType;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The changes since the last run of a synchronizer.
 */
public interface IncrementalSyncData {
  @NotNull
  List<SyncEvent.Jira> getJiraEvents();

  @NotNull
  List<SyncEvent.Structure> getStructureEvents();

  /**
   * @param eventTypes the kinds of changes to count; none means all
   * @return the ids of the issues changed in the host, sorted
   */
  @NotNull
  LongList getJiraChangedIssuesSorted(JiraChangeType... eventTypes);

  /** @return the rows added, copied, moved or removed in the structure, sorted */
  @NotNull
  LongList getStructureChangedRowsSorted();

  /** @return the issues of the changed rows, sorted */
  @NotNull
  LongList getStructureChangedIssuesSorted();

  /** @return the former parents of moved and removed rows, sorted */
  @NotNull
  LongList getPreviousParentRowsSorted();
}
