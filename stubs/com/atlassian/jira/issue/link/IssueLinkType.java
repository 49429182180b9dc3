// Stand-in for the Jira host API: issue link type (declaration only).
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
  Long getId();

  String getName();

  // Types the host uses internally, such as the sub-task link.
  boolean isSystemLinkType();

  boolean isSubTaskLinkType();
}
