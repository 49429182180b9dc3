// Stand-in for the Jira host API: issue comment (declaration only).
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public interface Comment {
  Long getId();

  Issue getIssue();

  String getAuthor();

  ApplicationUser getAuthorApplicationUser();

  String getUpdateAuthor();

  ApplicationUser getUpdateAuthorApplicationUser();

  String getBody();

  String getGroupLevel();

  Long getRoleLevelId();

  Date getCreated();

  Date getUpdated();
}
