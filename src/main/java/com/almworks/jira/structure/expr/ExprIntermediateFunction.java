/*
 * Chainable function that maps a stream to a stream; reduce collects the result into a list and
 * wraps it as an array value, so each step yields an array.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface ExprIntermediateFunction extends ExprChainableFunction {
  Stream<ExprValue> apply(Stream<ExprValue> values, ExprFunctionArguments arguments);

  @Override
  default ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    return  ArrayExprValue.wrap(apply(stream, arguments).collect(Collectors.toList()));
  }
}
