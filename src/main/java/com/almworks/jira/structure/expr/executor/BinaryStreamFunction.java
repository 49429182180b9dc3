/*
 * An intermediate step that requires exactly one argument and transforms a value stream with the
 * supplied function. The arguments object is passed on as ExprFunctionSupport, so the function can
 * read that argument.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * The argument is not read here; myFunction receives the arguments cast to ExprFunctionSupport to
 * get at it.
 */
public class BinaryStreamFunction implements ExprIntermediateFunction {
  private final BiFunction<Stream<ExprValue>, ExprFunctionSupport, Stream<ExprValue>> myFunction;

  public BinaryStreamFunction(BiFunction<Stream<ExprValue>, ExprFunctionSupport, Stream<ExprValue>> function) {
    myFunction = function;
  }

  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1);
    return myFunction.apply(stream, (ExprFunctionSupport) arguments);
  }
}
