package com.almworks.jira.structure.api.structure.history;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * One recorded change of a structure's forest.
 */
public interface HistoryEntry {
  long getStructureId();

  /** @return the version of the structure's forest that the change made */
  int getVersion();

  long getTimestamp();

  /** @return the key of the user who made the change, or null */
  @Nullable
  String getUserKey();

  @NotNull
  List<Change> getChanges();

  /** @return the id of the synchronizer that made the change, or null if no synchronizer did */
  @Nullable
  Long getSynchronizer();

  interface Change {
    @NotNull
    Operation getOperation();

    /** @return the rows that were added, copied, moved or removed */
    @NotNull
    Forest getForest();

    /** @return the path of rows from a root down to the former parent of the changed rows */
    @NotNull
    LongList getPathFrom();
  }

  enum Operation {
    ADD,
    COPY,
    MOVE,
    REMOVE
  }
}
