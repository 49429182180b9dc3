/*
 * Reduces a stream to TRUE when any stream element equals any element of the argument array, using
 * expression equality.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.stream.Stream;

public class ContainsAnyFunction implements ExprChainableFunction {

  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1);
    List<ExprValue> list = arguments.getArray(0);
    ExprEqualityComparer comparer = new ExprEqualityComparer((ExprFunctionSupport) arguments);
    // anyMatch stops at the first hit; an empty stream or an empty array gives FALSE.
    return ExprValue.of(stream.anyMatch(e -> contains(list, e, comparer)));
  }

  private boolean contains(List<ExprValue> list, ExprValue target, ExprEqualityComparer comparer) {
    for (ExprValue e : list) {
      if (comparer.compareTwo(e, target)) {
        return true;
      }
    }
    return false;
  }
}
