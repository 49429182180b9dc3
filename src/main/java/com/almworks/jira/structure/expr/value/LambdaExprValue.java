package com.almworks.jira.structure.expr.value;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A function value: a lambda together with the variables it was created among.
 */
public final class LambdaExprValue extends ExprValue {
  @NotNull
  private final String myText;
  @NotNull
  private final Function<List<ExprValue>, ExprValue> myBody;

  public LambdaExprValue(@NotNull String text, @NotNull Function<List<ExprValue>, ExprValue> body) {
    myText = text;
    myBody = body;
  }

  /**
   * Missing arguments are undefined, extra ones are ignored.
   */
  @NotNull
  public ExprValue execute(@NotNull List<ExprValue> arguments) {
    return myBody.apply(arguments);
  }

  @Override
  public <T> T accept(@NotNull ExprValueVisitor<T> visitor) {
    return visitor.visitLambda(this);
  }

  @Override
  public boolean isTruthy() {
    return true;
  }

  @Override
  public String toString() {
    return myText;
  }
}
