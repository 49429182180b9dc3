// Stand-in for the Jira host API: work log entry (declaration only).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public interface Worklog {
  Long getId();

  Issue getIssue();

  String getAuthorKey();

  ApplicationUser getAuthorObject();

  String getUpdateAuthorKey();

  String getComment();

  Date getStartDate();

  // seconds
  Long getTimeSpent();

  Date getCreated();

  Date getUpdated();
}
