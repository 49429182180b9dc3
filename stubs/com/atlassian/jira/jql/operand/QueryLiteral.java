// Stand-in for the Jira host API: one value an operand resolves to, a text, a number or empty.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

public class QueryLiteral {
  private final String myStringValue;
  private final Long myLongValue;

  /** The empty value. */
  public QueryLiteral(Operand sourceOperand) {
    this(sourceOperand, null, null);
  }

  public QueryLiteral(Operand sourceOperand, String stringValue) {
    this(sourceOperand, stringValue, null);
  }

  public QueryLiteral(Operand sourceOperand, Long longValue) {
    this(sourceOperand, null, longValue);
  }

  private QueryLiteral(Operand sourceOperand, String stringValue, Long longValue) {
    myStringValue = stringValue;
    myLongValue = longValue;
  }

  public String getStringValue() {
    return myStringValue;
  }

  public Long getLongValue() {
    return myLongValue;
  }

  public boolean isEmpty() {
    return myStringValue == null && myLongValue == null;
  }

  @Override
  public String toString() {
    return isEmpty() ? "EMPTY" : myLongValue != null ? myLongValue.toString() : myStringValue;
  }
}
