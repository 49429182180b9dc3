// Stand-in for the Jira host API: object with a name (declaration only).
package com.atlassian.jira.util;

public interface Named {
  String getName();
}
