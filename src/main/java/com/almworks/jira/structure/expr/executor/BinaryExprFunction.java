/*
 * Base for functions of exactly two arguments. It checks the count and passes both values to the
 * subclass method, along with the arguments object as ExprFunctionSupport.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

abstract class BinaryExprFunction implements ExprFunction {
  @NotNull 
  @Override
  public final ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    // The cast requires the arguments object passed in to also implement ExprFunctionSupport.
    return apply((ExprFunctionSupport) arguments, arguments.get(0), arguments.get(1));
  }

  protected abstract ExprValue apply(ExprFunctionSupport functionSupport, ExprValue first, ExprValue second);
}
