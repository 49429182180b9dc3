package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;

/**
 * A function of the value alone, with no trailing parameters.
 */
public abstract class SingleParameterMonadicFunction extends MonadicFunction<Void> {
  @Override
  public Void extractTrailingParameters(ExprFunctionArguments arguments) {
    arguments.require(0);
    return null;
  }
}
