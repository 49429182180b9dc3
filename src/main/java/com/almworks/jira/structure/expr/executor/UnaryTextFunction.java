/*
 * Applies a text function to one value at a time. The value is first converted to a string through
 * the function support; when that yields null, the result is undefined and the function is not
 * called.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.function.Function;

class UnaryTextFunction extends SingleParameterMonadicFunction {
  private final Function<String, ExprValue> myFunction;

  public UnaryTextFunction(Function<String, ExprValue> function) {
    myFunction = function;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue exprValue, Void parameter, ExprFunctionSupport functionSupport) {
    String value = functionSupport.getStringValueInternal(exprValue);
    if (value == null) {
      return SpecialExprValue.UNDEFINED;
    }

    return myFunction.apply(value);
  }
}
