/*
 * Wraps a predicate as a one-argument expression function. The single argument is tested, and the
 * boolean outcome becomes an expression value that is formatted as a boolean in debug output.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnaryLogicalFunction implements ExprFunction, ExprDebugAwareFunction {
  private final Predicate<ExprValue> myPredicate;

  public UnaryLogicalFunction(Predicate<ExprValue> predicate) {
    myPredicate = predicate;
  }

  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1);
    // The predicate receives the raw argument with no conversion, so it must handle every kind of
    // value itself.
    return ExprValue.of(myPredicate.test(arguments.get(0)));
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.BOOLEAN;
  }
}
