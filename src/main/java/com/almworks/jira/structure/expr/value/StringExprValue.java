package com.almworks.jira.structure.expr.value;

import org.jetbrains.annotations.NotNull;

public final class StringExprValue extends ExprValue {
  @NotNull
  private final String myString;

  public StringExprValue(@NotNull String string) {
    myString = string;
  }

  @NotNull
  public String getString() {
    return myString;
  }

  @Override
  public <T> T accept(@NotNull ExprValueVisitor<T> visitor) {
    return visitor.visitString(this);
  }

  /**
   * Only the empty text is false.
   */
  @Override
  public boolean isTruthy() {
    return !myString.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StringExprValue && myString.equals(((StringExprValue) o).myString);
  }

  @Override
  public int hashCode() {
    return myString.hashCode();
  }

  /**
   * The text as a formula literal, in double quotes with quotes and backslashes escaped.
   */
  @Override
  public String toString() {
    return '"' + myString.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }
}
