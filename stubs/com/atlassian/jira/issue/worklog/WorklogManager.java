// Stand-in for the Jira host API: work log manager (declaration only).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Set;

public interface WorklogManager {
  Worklog getById(Long id);

  List<Worklog> getByIssue(Issue issue);

  Set<Worklog> getWorklogsForIds(Set<Long> ids);
}
