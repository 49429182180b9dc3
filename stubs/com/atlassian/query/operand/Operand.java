// Stand-in for the Jira host API: right-hand side of a JQL condition (declaration only).
package com.atlassian.query.operand;

public interface Operand {
  String getName();

  String getDisplayString();
}
