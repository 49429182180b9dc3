package com.almworks.jira.structure.expr;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object that provides references to all available expression aggregations in the server.
 */
public interface ExprAggregationProvider {
  /**
   * Null for an unknown name; the collecting visitor still records a wrapper whose aggregation is
   * null.
   */
  @Nullable
  ExprAggregation getAggregation(String name);

  @Nullable
  ExprAggregationInfo getAggregationInfo(String name);

  @NotNull
  List<ExprAggregationInfo> getAvailableAggregations();
}
