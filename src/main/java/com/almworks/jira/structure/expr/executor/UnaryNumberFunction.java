/*
 * Applies a numeric function to one value at a time. The value is first converted to a BigDecimal
 * through the function support; when no number results, the answer is undefined and the function
 * is not called.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.util.function.Function;

class UnaryNumberFunction extends SingleParameterMonadicFunction {
  private final Function<BigDecimal, ExprValue> myFunction;

  public UnaryNumberFunction(Function<BigDecimal, ExprValue> function) {
    myFunction = function;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue exprValue, Void parameter, ExprFunctionSupport functionSupport) {
    BigDecimal value = functionSupport.getNumberValueInternal(exprValue);
    if (value == null) {
      return SpecialExprValue.UNDEFINED;
    }

    return myFunction.apply(value);
  }
}
