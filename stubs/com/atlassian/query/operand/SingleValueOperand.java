// Stand-in for the Jira host API: JQL operand of one text or number.
package com.atlassian.query.operand;

public class SingleValueOperand implements Operand {
  private final String myStringValue;
  private final Long myLongValue;

  public SingleValueOperand(String stringValue) {
    myStringValue = stringValue;
    myLongValue = null;
  }

  public SingleValueOperand(Long longValue) {
    myStringValue = null;
    myLongValue = longValue;
  }

  /** Null when the operand holds a number. */
  public String getStringValue() {
    return myStringValue;
  }

  /** Null when the operand holds a text. */
  public Long getLongValue() {
    return myLongValue;
  }

  @Override
  public String getName() {
    return "SingleValueOperand";
  }

  @Override
  public String getDisplayString() {
    return myLongValue != null ? myLongValue.toString() : quote(myStringValue);
  }

  static String quote(String s) {
    return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  @Override
  public String toString() {
    return getDisplayString();
  }
}
