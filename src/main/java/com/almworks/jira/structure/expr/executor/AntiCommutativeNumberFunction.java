/*
 * A two-operand number function in which the identity element stands in for a missing left
 * operand. For example, with subtraction and an identity of 0, a call with one argument 5 computes
 * 0 − 5 = −5. Arguments that yield no number default to zero.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

class AntiCommutativeNumberFunction implements ExprFunction {
  @NotNull
  private final BigDecimal myIdentityElement;
  private final BiFunction<BigDecimal, BigDecimal, BigDecimal> myOperation;

  public AntiCommutativeNumberFunction(@NotNull BigDecimal identityElement, BiFunction<BigDecimal, BigDecimal, BigDecimal> operation) {
    myIdentityElement = identityElement;
    myOperation = operation;
  }

  @NotNull
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1, 2);
    BigDecimal a;
    BigDecimal b;
    if (arguments.size() == 1) {
      a = myIdentityElement;
      b = arguments.getNumberWithDefault(0, BigDecimal.ZERO);
    } else {
      a = arguments.getNumberWithDefault(0, BigDecimal.ZERO);
      b = arguments.getNumberWithDefault(1, BigDecimal.ZERO);
    }
    return ExprValue.of(myOperation.apply(a, b));
  }
}
