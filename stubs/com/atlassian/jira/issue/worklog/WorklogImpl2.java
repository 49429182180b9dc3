// Stand-in for the Jira host API: a work log entry held in memory.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Date;

public class WorklogImpl2 implements Worklog {
  private final Issue myIssue;
  private final Long myId;
  private final String myAuthorKey;
  private final String myComment;
  private final Date myStartDate;
  private final Long myTimeSpent;
  private final String myUpdateAuthorKey;
  private final Date myCreated;
  private final Date myUpdated;

  // Visibility (group level, role level and role) is checked by callers through permissions, not read here.
  public WorklogImpl2(Issue issue, Long id, String authorKey, String comment, Date startDate, String groupLevel,
    Long roleLevelId, Long timeSpent, String updateAuthorKey, Date created, Date updated, ProjectRole projectRole)
  {
    // The groupLevel, roleLevelId and projectRole arguments are dropped here, unlike Jira, whose
    // WorklogImpl2 keeps them for its visibility getters.
    myIssue = issue;
    myId = id;
    myAuthorKey = authorKey;
    myComment = comment;
    myStartDate = startDate;
    myTimeSpent = timeSpent;
    myUpdateAuthorKey = updateAuthorKey;
    myCreated = created;
    myUpdated = updated;
  }

  @Override
  public Long getId() {
    return myId;
  }

  @Override
  public Issue getIssue() {
    return myIssue;
  }

  @Override
  public String getAuthorKey() {
    return myAuthorKey;
  }

  @Override
  public ApplicationUser getAuthorObject() {
    return myAuthorKey == null ? null : ComponentAccessor.getComponent(UserManager.class).getUserByKey(myAuthorKey);
  }

  @Override
  public String getUpdateAuthorKey() {
    return myUpdateAuthorKey;
  }

  @Override
  public String getComment() {
    return myComment;
  }

  @Override
  public Date getStartDate() {
    return myStartDate;
  }

  @Override
  public Long getTimeSpent() {
    return myTimeSpent;
  }

  @Override
  public Date getCreated() {
    return myCreated;
  }

  @Override
  public Date getUpdated() {
    return myUpdated;
  }
}
