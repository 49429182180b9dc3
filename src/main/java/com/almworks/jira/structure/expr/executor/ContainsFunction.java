/*
 * Reduces a stream to TRUE when some element equals the single argument under expression equality.
 * It stops at the first match, and an empty stream gives FALSE.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

public class ContainsFunction implements ExprChainableFunction {

  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1);
    ExprValue value = arguments.get(0);
    ExprEqualityComparer comparer = new ExprEqualityComparer((ExprFunctionSupport) arguments);
    return ExprValue.of(stream.anyMatch(e -> comparer.compareTwo(e, value)));
  }
}
