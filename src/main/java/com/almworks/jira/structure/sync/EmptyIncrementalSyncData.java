/*
 * No-op IncrementalSyncData for when there is nothing to sync incrementally: every accessor
 * returns an empty list, either Collections.emptyList or the shared LongList.EMPTY.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EmptyIncrementalSyncData implements IncrementalSyncData {
  @Override
  @NotNull
  public List<SyncEvent.Jira> getJiraEvents() {
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public List<SyncEvent.Structure> getStructureEvents() {
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public LongList getJiraChangedIssuesSorted(JiraChangeType... ignoredTypes) {
    return LongList.EMPTY;
  }

  @Override
  @NotNull
  public LongList getStructureChangedRowsSorted() {
    return LongList.EMPTY;
  }

  @Override
  @NotNull
  public LongList getStructureChangedIssuesSorted() {
    return LongList.EMPTY;
  }

  @Override
  @NotNull
  public LongList getPreviousParentRowsSorted() {
    return LongList.EMPTY;
  }
}
