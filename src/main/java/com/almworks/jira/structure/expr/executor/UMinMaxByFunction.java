/*
 * Implements chainable min-by and max-by reductions. Each element of the incoming stream is passed
 * through the lambda argument and turned into an ordering key, and the element with the smallest
 * or largest key is returned. Undefined elements are dropped first, so they can never be chosen.
 * The min and max factories choose the comparison by passing ExprExecutorUtil.minBy or maxBy as
 * the strategy.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

public class UMinMaxByFunction implements ExprChainableFunction {
  private final BiFunction<Stream<ExprValue>, Function<ExprValue, Comparable<?>>, ExprValue> myMinMaxFunc;

  private UMinMaxByFunction(BiFunction<Stream<ExprValue>, Function<ExprValue, Comparable<?>>, ExprValue> minMaxFunc) {
    myMinMaxFunc = minMaxFunc;
  }

  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1);
    arguments.requireLambda(0);

    Stream<ExprValue> compact = stream.filter(e -> !e.isUndefined());

    // The cast requires the arguments object to also be an ExprFunctionSupport. The key is
    // computed per element through getOrder as the strategy asks for it.
    return myMinMaxFunc.apply(compact, e -> getOrder(e, (ExprFunctionSupport) arguments));
  }

  @Override
  public boolean isConsumingImplicitLambda(int parameterIndex) {
    return parameterIndex == 1;
  }

  private ComparableTuple getOrder(ExprValue e, ExprFunctionSupport arguments) {
    ExprValue mapped = arguments.executeLambda(0, e);
    return arguments.getOrderInternal(mapped);
  }

  static UMinMaxByFunction max() {
    return new UMinMaxByFunction(ExprExecutorUtil::maxBy);
  }

  static UMinMaxByFunction min() {
    return new UMinMaxByFunction(ExprExecutorUtil::minBy);
  }
}
