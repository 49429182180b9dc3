// Stand-in for the Jira host API: comment manager (declaration only).
package com.atlassian.jira.issue.comments;

public interface CommentManager {
  Comment getCommentById(Long id);

  /** The comments of the issue, oldest first. */
  java.util.List<Comment> getComments(com.atlassian.jira.issue.Issue issue);

  Comment create(com.atlassian.jira.issue.Issue issue, com.atlassian.jira.user.ApplicationUser author, String body, boolean dispatchEvent);
}
