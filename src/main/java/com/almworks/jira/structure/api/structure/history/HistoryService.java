package com.almworks.jira.structure.api.structure.history;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Reads the recorded history of structures.
 */
public interface HistoryService {
  /** @return the entries that match the query, oldest first */
  @NotNull
  List<HistoryEntry> getEntries(@NotNull HistoryQuery query);
}
