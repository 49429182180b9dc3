// Stand-in for the Jira host API: JQL operand EMPTY (no value).
package com.atlassian.query.operand;

public class EmptyOperand implements Operand {
  public static final EmptyOperand EMPTY = new EmptyOperand();

  @Override
  public String getName() {
    return "EMPTY";
  }

  @Override
  public String getDisplayString() {
    return "EMPTY";
  }

  @Override
  public String toString() {
    return getDisplayString();
  }
}
