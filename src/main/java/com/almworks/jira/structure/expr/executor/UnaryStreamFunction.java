package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function that operates on a whole sequence instead of individual values. It needs to determine whether
 * a value is scalar or array in order to apply only to an array value. Should be used with caution.
 */
public class UnaryStreamFunction implements ExprIntermediateFunction {
  private final BiFunction<Stream<ExprValue>, ExprFunctionSupport, Stream<ExprValue>> myFunction;

  public UnaryStreamFunction(BiFunction<Stream<ExprValue>, ExprFunctionSupport, Stream<ExprValue>> function) {
    myFunction = function;
  }

  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    // In a chain the sequence is the input, and no further arguments are accepted.
    arguments.require(0);
    return myFunction.apply(stream, (ExprFunctionSupport) arguments);
  }

  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1);
    ExprValue value = arguments.get(0);
    // Only an array is treated as a sequence. A scalar is returned unchanged and never reaches the
    // function.
    if (value instanceof ArrayExprValue) {
      Stream<ExprValue> stream = value.toArrayValue().stream();
      // shift(1) drops the array argument, leaving no arguments, which is what the chained form
      // requires.
      return reduce(stream, arguments.shift(1));
    } else {
      return value;
    }
  }
}
