// Stand-in for the Jira host API: object with a key (declaration only).
package com.atlassian.jira.entity;

public interface WithKey {
  String getKey();
}
