/*
 * Applies a two-argument date-time operation after converting both numeric arguments to
 * LocalDateTime in the user's time zone. If either argument yields no number, the result is
 * UNDEFINED without calling the operation.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BinaryDateTimeFunction implements ExprFunction {
  private final BiFunction<LocalDateTime, LocalDateTime, ExprValue> myFunction;

  public BinaryDateTimeFunction(BiFunction<LocalDateTime, LocalDateTime, ExprValue> function) {
    myFunction = function;
  }

  /**
   * Returns null when the argument has no number value; otherwise the number is interpreted in the
   * user's time zone.
   */
  public static LocalDateTime getParameterAsLocalDateTime(@NotNull ExprFunctionArguments arguments, int index) {
    BigDecimal numberValue = arguments.getNumber(index);
    return numberValue == null ? null : ExprExecutorUtil.getLocalDateTime(numberValue, ExprExecutorUtil.getUserTimeZone(arguments));
  }

  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    LocalDateTime v1 = getParameterAsLocalDateTime(arguments, 0);
    if (v1 == null) return SpecialExprValue.UNDEFINED;
    LocalDateTime v2 = getParameterAsLocalDateTime(arguments, 1);
    if (v2 == null) return SpecialExprValue.UNDEFINED;
    return myFunction.apply(v1, v2);
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    // Declared because getParameterAsLocalDateTime converts values with the user's time zone, so
    // results differ between users.
    nuance.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
  }
}
