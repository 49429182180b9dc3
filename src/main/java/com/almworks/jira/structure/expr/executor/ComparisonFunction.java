/*
 * Compares two values as numbers using the given predicate and returns TRUE or FALSE as a number
 * value.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;

import java.math.BigDecimal;
import java.util.function.BiFunction;

public class ComparisonFunction extends BinaryExprFunction implements ExprDebugAwareFunction {
  /**
   * Decides the result when both sides are undefined; when only one side is undefined, the result
   * is always FALSE.
   */
  private final boolean myResultForTwoUndefined;
  private final BiFunction<BigDecimal, BigDecimal, Boolean> myFunction;

  public ComparisonFunction(boolean resultForTwoUndefined, BiFunction<BigDecimal, BigDecimal, Boolean> function) {
    myResultForTwoUndefined = resultForTwoUndefined;
    myFunction = function;
  }

  @Override
  protected ExprValue apply(ExprFunctionSupport args, ExprValue a, ExprValue b) {
    BigDecimal aValue = args.getNumberValueInternal(a);
    BigDecimal bValue = args.getNumberValueInternal(b);
    final boolean r;
    if (aValue == null || bValue == null) {
      // Reached only when at least one side is null, so the reference test holds only when both
      // are null.
      r = (aValue == bValue) && myResultForTwoUndefined;
    } else {
      r = myFunction.apply(aValue, bValue);
    }
    return r ? NumberExprValue.TRUE : NumberExprValue.FALSE;
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.BOOLEAN;
  }
}
