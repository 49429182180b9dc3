/*
 * Converts its first argument to a number, optionally returning a fallback instead of failing.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NumberConversionFunction implements ExprFunction {
  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    return applyInternal((ExprFunctionSupport) arguments);
  }
  
  private ExprValue applyInternal(@NotNull ExprFunctionSupport arguments) {
    // One or two arguments; the second argument is the fallback.
    arguments.require(1, 2);
    if(arguments.size() == 2) {
      // safe conversion
      try {
        BigDecimal value = arguments.getNumberValueInternal(arguments.get(0));
        return value == null ? arguments.get(1) : ExprValue.of(value);
      } catch(ErrorValueException eve) {
        return arguments.get(1);
      }
      
    } else {
      // Without a fallback, getNumber decides what happens on a non-numeric value.
      return ExprValue.of(arguments.getNumber(0));
    }
  }
}
