package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.atlassian.jira.event.issue.IssueEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change of one issue.
 */
public class IssueChangeEvent extends JiraChangeEvent {
  private final long myIssueId;

  /**
   * @param jiraEvent the host's event, if the change comes from one (not kept)
   */
  public IssueChangeEvent(@NotNull JiraChangeType changeType, long issueId, @Nullable IssueEvent jiraEvent) {
    super(changeType);
    myIssueId = issueId;
  }

  public long getIssueId() {
    return myIssueId;
  }

  @NotNull
  @Override
  public LongList getAffectedIssuesSorted() {
    return LongArray.create(myIssueId);
  }

  @Override
  public String toString() {
    return getChangeType() + ":" + myIssueId;
  }
}
