// Stand-in for the Jira host API: direction of an issue link as seen from one issue.
package com.atlassian.jira.issue.link;

public enum Direction {
  IN, OUT
}
