/*
 * Chained step that appends the elements of every argument, each turned into an array, after the
 * incoming stream.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

public class MergeArraysFunction implements ExprIntermediateFunction {
  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    // Flattens one level only: stream a, b with arguments [c, d] and [e] gives a, b, c, d, e.
    Stream<ExprValue> flattenArgs = arguments.stream()
        .flatMap(e -> e.toArrayValue().stream());
    return Stream.concat(stream, flattenArgs);
  }
}
