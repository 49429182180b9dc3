/*
 * Argument list handed to expression functions: typed accessors by zero-based index, lambda
 * execution, count checks, locales and time zones. Every require variant funnels into require(min,
 * max), and shift and addArgument produce derived lists, as chainable functions do with shift(1).
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExprFunctionArguments extends Iterable<ExprValue> {
  Stream<ExprValue> stream();

  int size();

  void require(int minCount, int maxCount);

  default void require(int count) {
    // Exact count: require(2) checks require(2, 2).
    require(count, count);
  }

  default void requireMinimum(int minCount) {
    // Integer.MAX_VALUE serves as the upper bound, so only the minimum is enforced.
    require(minCount, Integer.MAX_VALUE);
  }

  @NotNull
  ExprValue get(int index);

  @Nullable
  BigDecimal getNumber(int index);

  @NotNull
  BigDecimal getNumberWithDefault(int index, @NotNull BigDecimal defaultValue);

  int getInt(int index);

  long getLong(int index);

  int getIntWithDefault(int index, int defaultValue);

  @Nullable
  String getString(int index);

  @NotNull
  String getStringWithDefault(int index, @NotNull String defaultValue);

  @NotNull
  List<ExprValue> getArray(int index);

  ExprValue executeLambda(int index, ExprValue ... args);

  @Nullable
  String getStringRepresentation(int index);

  @NotNull
  String getStringRepresentationWithDefault(int index, @NotNull String defaultValue);

  void requireLambda(int index);

  void requireValue(int index);

  /**
   * After shift(1), index 0 refers to what was index 1; ExprChainableFunction relies on this to
   * drop the array argument.
   */
  ExprFunctionArguments shift(int count);

  ExprFunctionArguments addArgument(int index, ExprValue argument);

  @NotNull
  Locale getSystemLocale();

  @NotNull
  Locale getUserLocale();

  @NotNull
  TimeZone getUserTimeZone();

  @NotNull
  TimeZone getSystemTimeZone();
}
