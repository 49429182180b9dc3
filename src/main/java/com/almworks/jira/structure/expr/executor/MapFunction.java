/*
 * Chained step that replaces each stream element with the result of the lambda at argument 0.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

public class MapFunction implements ExprIntermediateFunction {
  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1);
    arguments.requireLambda(0);
    // The mapping is lazy, so the lambda runs for each element only when the resulting stream is
    // consumed.
    return stream.map(e -> arguments.executeLambda(0, e));
  }
  
  @Override
  public boolean isConsumingImplicitLambda(int parameterIndex) {
    // Only parameter index 1 is reported as consuming an implicit lambda.
    return parameterIndex == 1;
  }
}
