// Stand-in for the Jira host API: JQL operators.
package com.atlassian.query.operator;

public enum Operator {
  EQUALS("="),
  NOT_EQUALS("!="),
  IN("in"),
  NOT_IN("not in"),
  IS("is"),
  IS_NOT("is not"),
  LIKE("~"),
  NOT_LIKE("!~");

  private final String myDisplayString;

  Operator(String displayString) {
    myDisplayString = displayString;
  }

  public String getDisplayString() {
    return myDisplayString;
  }
}
