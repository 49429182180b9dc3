/*
 * Concatenates the string representations of all arguments in order and skips undefined ones, so
 * concat(undefined, "a") gives "a".
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;

import org.jetbrains.annotations.NotNull;

class ConcatFunction implements ExprFunction {
  @Override
  @NotNull
  public ExprValue apply(@NotNull ExprFunctionArguments args) {
    args.requireMinimum(1);
    StringBuilder builder = new StringBuilder();
    boolean isEmpty = true;
    for (int i = 0; i < args.size(); i++) {
      String argValue = args.getStringRepresentation(i);
      if (argValue != null) {
        isEmpty = false;
        builder.append(argValue);
      }
    }
    // UNDEFINED is returned only when every argument lacks a string representation.
    return isEmpty ? SpecialExprValue.UNDEFINED : new StringExprValue(builder.toString());
  }
}
