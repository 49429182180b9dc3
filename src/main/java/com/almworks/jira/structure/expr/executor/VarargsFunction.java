/*
 * Base class for functions such as min and max that fold many values into one. The values can
 * arrive as a chained stream, as a single array argument, or as several arguments. Subclasses
 * supply only reduce0; reduce and apply build the input stream.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A trivial operator that reduces a whole sequence to a single value
 */
abstract class VarargsFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    if (arguments.size() == 0) {
      return reduce0(stream, arguments);
    } else {
      // With extra arguments, the chained input may hold at most one value, which is placed before
      // them. For example, chained 3 with arguments 5 and 1 gives the stream 3, 5, 1.
      ExprValue first = requireOneOrEmpty(stream);
      Stream<ExprValue> varargs = Stream.concat(Stream.of(first), arguments.stream());
      return reduce0(varargs, arguments);
    }
  }

  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.requireMinimum(1);
    arguments.requireValue(0);
    List<ExprValue> array = arguments.getArray(0);
    // With two or more arguments, each argument is one element. With a single argument, it is
    // treated as an array and its items are reduced.
    if (arguments.size() > 1) {
      return reduce0(arguments.stream(), arguments);
    } else {
      return reduce0(array.stream(), arguments);
    }
  }

  /**
   * Reduces a stream into a single value. May require other arguments.
   */
  protected abstract ExprValue reduce0(Stream<ExprValue> stream, ExprFunctionArguments arguments);

  @NotNull
  private ExprValue requireOneOrEmpty(Stream<ExprValue> stream) {
    Iterator<ExprValue> it = stream.iterator();
    if (!it.hasNext()) {
      // An empty chain contributes an empty array as the first element rather than nothing.
      return ArrayExprValue.wrap(Collections.emptyList());
    }
    ExprValue first = it.next();
    if (it.hasNext()) {
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }
    return first;
  }
}
