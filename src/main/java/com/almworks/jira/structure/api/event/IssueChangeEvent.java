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
  @Nullable
  private final IssueEvent myJiraEvent;

  /**
   * @param jiraEvent the host's event, if the change comes from one
   */
  public IssueChangeEvent(@NotNull JiraChangeType changeType, long issueId, @Nullable IssueEvent jiraEvent) {
    super(changeType);
    myIssueId = issueId;
    myJiraEvent = jiraEvent;
  }

  public long getIssueId() {
    return myIssueId;
  }

  @Nullable
  public IssueEvent getJiraEvent() {
    return myJiraEvent;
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
