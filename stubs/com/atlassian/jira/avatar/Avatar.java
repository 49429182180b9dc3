// Stand-in for the Jira host API: avatar (declaration only).
package com.atlassian.jira.avatar;

public interface Avatar {
  enum Size {
    SMALL,
    MEDIUM,
    LARGE
  }
}
