package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprCacheAccessor;
import com.almworks.jira.structure.expr.executor.debug.ExprValuePeeper;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A prepared expression. The name collections and the function map describe only what the
 * expression uses.
 */
public interface StructureExprExecutor {
  /**
   * Returns all variables referenced in the expression.
   */
  @NotNull
  Collection<String> getVariables();

  /**
   * Returns aggregations by used aggregator names.
   */
  @NotNull
  Map<String, ExprAggregationWrapper> getAggregations();

  /**
   * Returns functions by used function names.
   */
  @NotNull
  Map<String, ExprFunction> getFunctions();

  /**
   * Executes the expression.
   * @param valuePeeper optional
   */
  @NotNull
  ExprValue execute(@NotNull ExprContext context,
    @NotNull ExprValueContext valueContext, @NotNull ExprCacheAccessor cacheAccessor, @Nullable ExprValuePeeper valuePeeper);


  /**
   * Extra dependencies reported by the functions the expression uses.
   */
  @NotNull
  ExprNuance getNuance();
}
