// Stand-in for the Jira host API: comment manager (declaration only).
package com.atlassian.jira.issue.comments;

public interface CommentManager {
  Comment getCommentById(Long id);
}
