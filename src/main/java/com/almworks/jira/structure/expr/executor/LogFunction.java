/*
 * Applies a logarithm callback to each value, passing an optional base taken from the single
 * trailing argument.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.util.function.BiFunction;

/**
 * Logarithm function with an optional base parameter.
 */
public class LogFunction extends MonadicFunction<BigDecimal> {
  private final BiFunction<BigDecimal, BigDecimal, ExprValue> function;
  
  public LogFunction(BiFunction<BigDecimal, BigDecimal, ExprValue> function) {
    this.function = function;
  }
  
  @Override
  public BigDecimal extractTrailingParameters(ExprFunctionArguments arguments) {
    // With no trailing argument the base is null, and the callback receives that null base as is.
    if(arguments.size() <= 0) {
      return null;
    }
    // When a base is given, exactly one trailing argument is allowed.
    arguments.require(1);
    return arguments.getNumber(0);
  }
  
  @Override
  public ExprValue applyToSingleValue(ExprValue value, BigDecimal base, ExprFunctionSupport fsupp) {
    try {
      // A value that cannot be read as a number gives undefined instead of calling the callback.
      BigDecimal arg = fsupp.getNumberValueInternal(value);
      if(arg == null) {
        return SpecialExprValue.UNDEFINED;
      } else { //noinspection UnnecessaryElseAfterReturn
        return function.apply(arg, base);
      }
    } catch(ArithmeticException ignored) {
      // exception during number parsing or math
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }
  }
}
