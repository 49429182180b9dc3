// Stand-in for the Jira host API: a comment held in memory.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public class CommentImpl implements Comment {
  private final ApplicationUser myAuthor;
  private final ApplicationUser myUpdateAuthor;
  private final String myBody;
  private final String myGroupLevel;
  private final Long myRoleLevelId;
  private final Date myCreated;
  private final Date myUpdated;
  private final Issue myIssue;

  // The role manager serves role lookups that no caller makes here.
  public CommentImpl(ProjectRoleManager projectRoleManager, ApplicationUser author, ApplicationUser updateAuthor,
    String body, String groupLevel, Long roleLevelId, Date created, Date updated, Issue issue)
  {
    myAuthor = author;
    myUpdateAuthor = updateAuthor;
    myBody = body;
    myGroupLevel = groupLevel;
    myRoleLevelId = roleLevelId;
    // A null created date stays null here, while Jira's CommentImpl uses the current time and lets
    // a null updated date default to the created one.
    myCreated = created;
    myUpdated = updated;
    myIssue = issue;
  }

  // A comment built here is not stored yet, so it has no id.
  @Override
  public Long getId() {
    return null;
  }

  @Override
  public Issue getIssue() {
    return myIssue;
  }

  @Override
  public String getAuthor() {
    return myAuthor == null ? null : myAuthor.getKey();
  }

  @Override
  public ApplicationUser getAuthorApplicationUser() {
    return myAuthor;
  }

  @Override
  public String getUpdateAuthor() {
    return myUpdateAuthor == null ? null : myUpdateAuthor.getKey();
  }

  @Override
  public ApplicationUser getUpdateAuthorApplicationUser() {
    return myUpdateAuthor;
  }

  @Override
  public String getBody() {
    return myBody;
  }

  @Override
  public String getGroupLevel() {
    return myGroupLevel;
  }

  @Override
  public Long getRoleLevelId() {
    return myRoleLevelId;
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
