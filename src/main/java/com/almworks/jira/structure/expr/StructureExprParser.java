package com.almworks.jira.structure.expr;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * prepareExecutor reports bad input through the value it evaluates to. analyze reports it through
 * ParseError and the validation errors.
 */
public interface StructureExprParser {
  /**
   * Prepares executor for this expression.
   * If a parse or validation error occurred, returns executor that evaluates to a parse error value.
   */
  @NotNull
  StructureExprExecutor prepareExecutor(@Nullable String expression);

  @NotNull
  StructureExprAnalysis analyze(@Nullable String expression);

  @NotNull
  List<ExprFunctionInfo> getAvailableFunctions();

  @NotNull
  List<ExprAggregationInfo> getAvailableAggregations();

  /**
   * Returns canonical name for the given variable or function.
   */
  @NotNull
  String getCanonicalName(String name);
}
