// Stand-in for the Jira host API: comment visibility (declaration only).
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

public interface CommentPermissionManager {
  boolean hasBrowsePermission(ApplicationUser user, Comment comment);
}
