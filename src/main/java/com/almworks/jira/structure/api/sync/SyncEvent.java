/*
 * Two kinds of change share one question: which sync instance caused it. Jira carries a host
 * change event, its timestamp and an instance id given at creation. Structure wraps a history
 * entry and takes the id from that entry's synchronizer. Their toString output is tagged "jira:"
 * or "structure:".
 */
package com.almworks.jira.structure.api.sync;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change that synchronizers may react to: a change in the host or a change of a structure.
 */
public abstract class SyncEvent {
  /** @return the id of the sync instance whose run made the change, or null if no sync did */
  @Nullable
  public abstract Long getSyncInstanceId();

  public static class Jira extends SyncEvent {
    private final long myTimestamp;
    @Nullable
    private final Long mySyncInstanceId;
    @NotNull
    private final JiraChangeEvent myEvent;

    public Jira(long timestamp, @Nullable Long syncInstanceId, @NotNull JiraChangeEvent event) {
      myTimestamp = timestamp;
      mySyncInstanceId = syncInstanceId;
      myEvent = event;
    }

    public long getTimestamp() {
      return myTimestamp;
    }

    @Nullable
    @Override
    public Long getSyncInstanceId() {
      return mySyncInstanceId;
    }

    @NotNull
    public JiraChangeEvent getEvent() {
      return myEvent;
    }

    /**
     * Delegates to the wrapped event, so the result is whatever list that event returns, with no
     * copy or re-sort here.
     */
    @NotNull
    public LongList getAffectedIssuesSorted() {
      return myEvent.getAffectedIssuesSorted();
    }

    @Override
    public String toString() {
      // An event that prints as E with instance 12 gives "jira:E@12". Without an instance it gives
      // "jira:E".
      return "jira:" + myEvent + (mySyncInstanceId == null ? "" : "@" + mySyncInstanceId);
    }
  }

  public static class Structure extends SyncEvent {
    @NotNull
    private final HistoryEntry myHistoryEntry;

    public Structure(@NotNull HistoryEntry historyEntry) {
      myHistoryEntry = historyEntry;
    }

    @NotNull
    public HistoryEntry getHistoryEntry() {
      return myHistoryEntry;
    }

    @Nullable
    @Override
    public Long getSyncInstanceId() {
      // Null when the history entry records no synchronizer, which matches the base contract that
      // null means no sync made the change.
      return myHistoryEntry.getSynchronizer();
    }

    @Override
    public String toString() {
      return "structure:" + myHistoryEntry;
    }
  }
}
