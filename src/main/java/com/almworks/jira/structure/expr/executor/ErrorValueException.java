package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.SpecialExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * Ends the evaluation of a function with an error value as its result. Reading an argument that is
 * an error throws it, so errors pass up through the functions that use them.
 */
public class ErrorValueException extends RuntimeException {
  @NotNull
  private final SpecialExprValue myErrorValue;

  public ErrorValueException(@NotNull SpecialExprValue errorValue) {
    super(errorValue.toString(), null, false, false);
    myErrorValue = errorValue;
  }

  @NotNull
  public SpecialExprValue getErrorValue() {
    return myErrorValue;
  }
}
