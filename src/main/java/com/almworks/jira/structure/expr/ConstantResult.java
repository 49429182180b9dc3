/*
 * Executor that returns one fixed value for any context, reporting no variables, aggregations,
 * functions or extra dependencies; toString shows it as const(value).
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprCacheAccessor;
import com.almworks.jira.structure.expr.executor.debug.ExprValuePeeper;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ConstantResult implements StructureExprExecutor {
  /**
   * A single stateless instance shared by every ConstantResult, since it always reports an empty
   * dependency set.
   */
  private static final NoNuance NO_NUANCE = new NoNuance();

  private final ExprValue myValue;

  public ConstantResult(ExprValue value) {
    myValue = value;
  }

  @Override
  @NotNull
  public Collection<String> getVariables() {
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public Map<String, ExprAggregationWrapper> getAggregations() {
    return Collections.emptyMap();
  }

  @Override
  @NotNull
  public Map<String, ExprFunction> getFunctions() {
    return Collections.emptyMap();
  }

  @Override
  @NotNull
  public ExprValue execute(@NotNull ExprContext context, @NotNull ExprValueContext valueContext, @NotNull ExprCacheAccessor cacheAccessor,
    @Nullable ExprValuePeeper valuePeeper)
  {
    // All arguments are ignored; every call returns the same value given to the constructor.
    return myValue;
  }

  @Override
  public String toString() {
    return "const(" + myValue + ")";
  }

  @Override
  @NotNull
  public ExprNuance getNuance() {
    return NO_NUANCE;
  }

  private static class NoNuance implements ExprNuance {
    @Override
    public Set<Dependency> getExtraDependencies() {
      return Collections.emptySet();
    }
  }
}
