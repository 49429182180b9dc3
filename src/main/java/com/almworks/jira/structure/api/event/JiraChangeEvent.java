package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;

/**
 * A change in the host that affects some issues.
 */
public abstract class JiraChangeEvent {
  @NotNull
  private final JiraChangeType myChangeType;

  protected JiraChangeEvent(@NotNull JiraChangeType changeType) {
    myChangeType = changeType;
  }

  @NotNull
  public JiraChangeType getChangeType() {
    return myChangeType;
  }

  /** @return the ids of the affected issues, sorted, without duplicates */
  @NotNull
  public abstract LongList getAffectedIssuesSorted();
}
