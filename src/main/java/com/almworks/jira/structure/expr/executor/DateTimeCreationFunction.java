/*
 * Builds a date-time value from a fixed number of integer arguments, such as year, month and day.
 * It reads them into an int array, and the given function turns that array into a LocalDateTime.
 * The result is then interpreted in the user's time zone.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateTimeCreationFunction implements ExprFunction, ExprDebugAwareFunction {
  /**
   * Exact number of arguments required; arguments.require rejects calls with any other count.
   */
  private final int myArgumentsCount;
  private final Function<int[], LocalDateTime> myFunction;

  public DateTimeCreationFunction(int argumentsCount, Function<int[], LocalDateTime> function) {
    myArgumentsCount = argumentsCount;
    myFunction = function;
  }

  @Override
  @Nullable
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    try {
      int[] values = getIntValues(arguments, myArgumentsCount);
      // A null array, meaning some argument was undefined, and a null result from the function
      // both lead to UNDEFINED.
      LocalDateTime dateTime = values == null ? null : myFunction.apply(values);
      if (dateTime == null) {
        return SpecialExprValue.UNDEFINED;
      }
      return ExprExecutorUtil.dateTimeValue(dateTime, ExprExecutorUtil.getUserTimeZone(arguments));
    } catch (DateTimeException e) {
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }
  }

  private int[] getIntValues(ExprFunctionArguments arguments, int count) {
    arguments.require(count);
    int[] r = new int[count];
    for (int i = 0; i < count; i++) {
      BigDecimal value = arguments.getNumber(i);
      // Stops at the first undefined argument and returns null, so the remaining arguments are not
      // read.
      if (value == null) {
        return null;
      }
      // Each part is converted with requireInt, so the array holds the arguments in call order.
      r[i] = ExprExecutorUtil.requireInt(value);
    }
    return r;
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    nuance.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
  }

  /**
   * Debug output shows the resulting number as a date-time.
   */
  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.DATETIME;
  }
}
