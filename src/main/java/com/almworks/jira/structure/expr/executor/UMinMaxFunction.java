/*
 * Reduces values of any type to their minimum or maximum, ordering them by the key that
 * getOrderInternal gives each one after undefined values are removed. VarargsFunction decides
 * which values make up the stream, and this class only supplies the reduction step. The min and
 * max factories choose the comparison strategy.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The base variant of min() and max() functions: takes values of any type
 */
class UMinMaxFunction extends VarargsFunction {
  private final BiFunction<Stream<ExprValue>, Function<ExprValue, Comparable<?>>, ExprValue> myMinMaxFunc;

  private UMinMaxFunction(BiFunction<Stream<ExprValue>, Function<ExprValue, Comparable<?>>, ExprValue> minMaxFunc) {
    myMinMaxFunc = minMaxFunc;
  }

  @Override
  protected ExprValue reduce0(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    // The cast requires the arguments passed in to also implement ExprFunctionSupport.
    ExprFunctionSupport support = (ExprFunctionSupport) arguments;
    Stream<ExprValue> compact = stream.filter(e -> !e.isUndefined());

    return myMinMaxFunc.apply(compact, support::getOrderInternal);
  }

  static UMinMaxFunction max() {
    return new UMinMaxFunction(ExprExecutorUtil::maxBy);
  }

  static UMinMaxFunction min() {
    return new UMinMaxFunction(ExprExecutorUtil::minBy);
  }
}
