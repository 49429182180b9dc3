/*
 * A terminal step that reduces a value stream to a boolean. It tests each element by running the
 * lambda in argument 0 and checking whether its result is truthy.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class BooleanTerminalFunction implements ExprChainableFunction {
  private final BiFunction<Stream<ExprValue>, Predicate<ExprValue>, Boolean> myFunction;

  public BooleanTerminalFunction(BiFunction<Stream<ExprValue>, Predicate<ExprValue>, Boolean> function) {
    myFunction = function;
  }

  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1);
    arguments.requireLambda(0);
    // The predicate runs lambda 0 once for each element the supplied function asks about.
    return ExprValue.of(myFunction.apply(stream, e -> arguments.executeLambda(0, e).isTruthy()));
  }

  @Override
  public boolean isConsumingImplicitLambda(int parameterIndex) {
    // Reports only parameter index 1 as taking an implicit lambda, so TransformVisitor wraps an
    // argument at that index when it uses $.
    return parameterIndex == 1;
  }
}
