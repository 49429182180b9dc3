/*
 * Varargs function that turns its values into numbers and hands the number stream to a callback
 * that produces the result.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Base for functions that accept a vararg list of numbers and return some value.
 */
class NumberVarargsFunction extends VarargsFunction {
  private final BigDecimal myDefaultArgValue;
  private final Function<Stream<BigDecimal>, ExprValue> myFunction;
  
  NumberVarargsFunction(BigDecimal defaultArgValue, Function<Stream<BigDecimal>, ExprValue> function) {
    myDefaultArgValue = defaultArgValue;
    myFunction = function;
  }
  
  @Override
  protected ExprValue reduce0(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    // The default value is passed along with each value to asNumberStream.
    Stream<BigDecimal> numbers = ExprExecutorUtil.asNumberStream(stream, (ExprFunctionSupport) arguments, myDefaultArgValue);
    return myFunction.apply(numbers);
  }
  
  /**
   * Builds a function that folds the numbers with one operation; with addition, 1, 2 and 3 give 6.
   */
  static NumberVarargsFunction reducing(BigDecimal defaultArgValue, BinaryOperator<BigDecimal> operation) {
    return new NumberVarargsFunction(
      defaultArgValue,
      stream -> stream.reduce(operation)
        .map(ExprValue::of)
        .orElse(SpecialExprValue.UNDEFINED));
  }
}
