// Stand-in for the Jira host API: bundle of issue events fired together (declaration only).
package com.atlassian.jira.event.issue;

import java.util.Collection;

public interface IssueEventBundle {
  Collection<JiraIssueEvent> getEvents();
}
