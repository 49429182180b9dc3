/*
 * Base class for terminal functions that reduce a sequence to one value, in two forms: reduce0
 * handles values streamed from a chain, and apply0 handles an array passed as the only argument.
 * The subclasses First, Last, IsEmpty and Size implement both forms so that each gives the same
 * result either way. First and Last return undefined when there are no values.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class UnaryTerminalFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    // When the function is chained, the stream itself is the input, so no further arguments are
    // accepted.
    arguments.require(0);
    return reduce0(stream);
  }

  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // When the function is called directly, its single argument is read as an array.
    arguments.require(1);
    return apply0(arguments.getArray(0));
  }

  protected abstract ExprValue reduce0(Stream<ExprValue> values);

  protected abstract ExprValue apply0(List<ExprValue> values);

  static class First extends UnaryTerminalFunction {
    @Override
    protected ExprValue reduce0(Stream<ExprValue> values) {
      return values.findFirst().orElse(ExprValue.undefined());
    }

    @Override
    protected ExprValue apply0(List<ExprValue> values) {
      return !values.isEmpty() ? values.get(0) : ExprValue.undefined();
    }
  }

  static class Last extends UnaryTerminalFunction {
    @Override
    protected ExprValue reduce0(Stream<ExprValue> values) {
      // Keeps the later value of each pair, so the last element survives, but the whole stream is
      // consumed to find it.
      return values.reduce((x, y) -> y).orElse(ExprValue.undefined());
    }

    @Override
    protected ExprValue apply0(List<ExprValue> values) {
      return values.isEmpty() ? ExprValue.undefined() : values.get(values.size() - 1);
    }
  }

  static class IsEmpty extends UnaryTerminalFunction {
    @Override
    protected ExprValue reduce0(Stream<ExprValue> stream) {
      return ExprValue.of(stream.count() == 0);
    }

    @Override
    protected ExprValue apply0(List<ExprValue> values) {
      return ExprValue.of(values.isEmpty());
    }
  }

  static class Size extends UnaryTerminalFunction {
    @Override
    protected ExprValue reduce0(Stream<ExprValue> stream) {
      // The stream form counts into a long, while the list form passes an int size.
      return ExprValue.of(stream.count());
    }

    @Override
    protected ExprValue apply0(List<ExprValue> values) {
      return ExprValue.of(values.size());
    }
  }
}
