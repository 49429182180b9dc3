// Stand-in for the Jira host API: one change group of an issue, read from its ChangeGroup row.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.util.UserManager;

import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;

public class ChangeHistory {
  private final GenericValue myChangeGroup;

  // The managers resolve the issue and author objects, which no caller asks for here.
  public ChangeHistory(GenericValue changeGroup, IssueManager issueManager, UserManager userManager) {
    myChangeGroup = changeGroup;
  }

  public Long getId() {
    return myChangeGroup.getLong("id");
  }

  public Long getIssueId() {
    return myChangeGroup.getLong("issue");
  }

  public String getAuthorKey() {
    return myChangeGroup.getString("author");
  }

  public Timestamp getTimePerformed() {
    return myChangeGroup.getTimestamp("created");
  }
}
