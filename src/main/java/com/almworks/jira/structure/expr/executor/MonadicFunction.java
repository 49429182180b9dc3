/*
 * Base for functions that transform each value on its own, with trailing parameters extracted once
 * per call. In chained use, each stream element goes through applyToSingleValue and the results
 * are flattened recursively. In direct use, argument 0 is the target: undefined passes through
 * unchanged, and an array is streamed into reduce with the remaining arguments. Any other value is
 * transformed once, and an array result is flattened.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MonadicFunction<P> implements ExprIntermediateFunction {
  public abstract P extractTrailingParameters(ExprFunctionArguments arguments);
  
  public abstract ExprValue applyToSingleValue(ExprValue value, P parameters, ExprFunctionSupport fsupp);
  
  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    // Parameters are extracted eagerly, before any element is mapped, so argument errors surface
    // when the step is built.
    P parameter = extractTrailingParameters(arguments);
    ExprFunctionSupport argumentsInternal = (ExprFunctionSupport) arguments;
    return stream
      .map(v -> applyToSingleValue(v, parameter, argumentsInternal))
      .flatMap(ExprValue::recursiveFlattenAndCompact);
  }
  
  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.requireMinimum(1);
    arguments.requireValue(0);
    ExprValue value = arguments.get(0);
    
    if(value.isUndefined()) { // undefined values are passed through as is
      return value;
    }
    
    // arrays are processed element by element
    if(value instanceof ArrayExprValue) {
      Stream<ExprValue> stream = value.toArrayValue().stream();
      // Shifting first makes the trailing parameters start at index 0, as
      // extractTrailingParameters expects.
      return reduce(stream, arguments.shift(1));
    }
    // Reassigning means the cast below and the parameter extraction both see the shifted
    // arguments.
    arguments = arguments.shift(1);
    P parameter = extractTrailingParameters(arguments);
    ExprFunctionSupport argumentsInternal = (ExprFunctionSupport) arguments;
    value = applyToSingleValue(value, parameter, argumentsInternal);
    if(value instanceof ArrayExprValue) {
      // An array result is flattened and compacted, then wrapped back into a single array value.
      return ArrayExprValue.wrap(value.recursiveFlattenAndCompact().collect(Collectors.toList()));
    } else {
      return value;
    }
  }
}
