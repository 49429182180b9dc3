/*
 * Returns the argument at the 1-based position given by the first argument; for example, choose(2,
 * "a", "b") returns "b".
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChooseFunction implements ExprFunction {
  @Override
  @Nullable
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.requireMinimum(2);
    BigDecimal indexNumber = arguments.getNumber(0);
    // An undefined or non-numeric index gives UNDEFINED rather than an error.
    if (indexNumber == null) {
      return SpecialExprValue.UNDEFINED;
    }
    int index = ExprExecutorUtil.requireInt(indexNumber);
    // Since argument 0 is the index itself, valid positions run from 1 to size-1; anything outside
    // that range is an invalid value.
    if (index < 1 || index >= arguments.size()) {
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }
    return arguments.get(index);
  }
}
