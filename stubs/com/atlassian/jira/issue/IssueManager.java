// Stand-in for the Jira host API: issue manager (declaration only).
package com.atlassian.jira.issue;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;

public interface IssueManager {
  MutableIssue getIssueObject(Long id);

  MutableIssue getIssueObject(String key);

  // Issues that don't exist are left out.
  List<Issue> getIssueObjects(Collection<Long> ids);

  boolean isEditable(Issue issue, ApplicationUser user);
}
