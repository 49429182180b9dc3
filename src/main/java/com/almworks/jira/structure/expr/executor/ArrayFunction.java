/*
 * Returns all arguments, in order, as one array value; with no arguments the array is empty.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps all arguments into an array.
 */
public class ArrayFunction implements ExprFunction {
  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    List<ExprValue> list = new ArrayList<>();
    for (ExprValue value : arguments) {
      list.add(value);
    }
    return ArrayExprValue.wrap(list);
  }
}
