/*
 * Function whose first argument is an array: apply requires at least one argument, requires
 * argument 0 to be a value, streams that array and hands the rest to reduce. Example: f(arr, x)
 * calls reduce with arr's elements and arguments where index 0 is x.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExprChainableFunction extends ExprFunction {
  ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments);

  @Nullable
  @Override
  default ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.requireMinimum(1);
    arguments.requireValue(0);
    Stream<ExprValue> stream = arguments.getArray(0).stream();
    return reduce(stream, arguments.shift(1));
  }
}
