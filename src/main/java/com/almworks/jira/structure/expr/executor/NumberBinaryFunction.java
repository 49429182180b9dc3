/*
 * Applies a two-number callback to each value, with the second number taken once from the single
 * trailing argument.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.util.function.BiFunction;

/**
 * A function that accepts one numeric parameter and applies it to each passed value.
 */
public class NumberBinaryFunction extends MonadicFunction<BigDecimal> {
  private final BiFunction<BigDecimal, BigDecimal, ExprValue> myFunction;
  
  public NumberBinaryFunction(BiFunction<BigDecimal, BigDecimal, ExprValue> function) {
    myFunction = function;
  }
  
  @Override
  public BigDecimal extractTrailingParameters(ExprFunctionArguments arguments) {
    // Exactly one trailing argument is required.
    arguments.require(1);
    return arguments.getNumber(0);
  }
  
  @Override
  public ExprValue applyToSingleValue(ExprValue value, BigDecimal param, ExprFunctionSupport fsupp) {
    try {
      // A missing parameter makes every element undefined, and this check runs before any value is
      // converted.
      if(param == null) {
        return SpecialExprValue.UNDEFINED;
      }
      BigDecimal arg = fsupp.getNumberValueInternal(value);
      // A value that cannot be read as a number gives undefined and skips the callback.
      if(arg == null) {
        return SpecialExprValue.UNDEFINED;
      } else { //noinspection UnnecessaryElseAfterReturn
        return myFunction.apply(arg, param);
      }
    } catch(ArithmeticException ignored) {
      // exception during number parsing or math
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }
  }
}
