// Stand-in for the Jira host API: change history manager (declaration only).
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ChangeHistoryManager {
  List<ChangeHistory> getChangeHistories(Issue issue);

  // The histories of the issues that the user may see; a null user sees all.
  List<ChangeHistory> getChangeHistoriesForUser(Iterable<Issue> issues, ApplicationUser user);

  ChangeHistory getChangeHistoryById(Long id);
}
