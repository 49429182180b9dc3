package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * Equality with common sense: entities are equal when they are the same item, other values when
 * their texts match by {@link ExprExecutorUtil#match}, so 1 equals "1.0" and "a" equals "A".
 * Undefined equals only undefined.
 */
public class ExprEqualityComparer {
  private final ExprFunctionSupport mySupport;

  public ExprEqualityComparer(@NotNull ExprFunctionSupport support) {
    mySupport = support;
  }

  public boolean compareTwo(@NotNull ExprValue a, @NotNull ExprValue b) {
    if (a.isUndefined() || b.isUndefined()) return a.isUndefined() && b.isUndefined();
    if (a instanceof EntityExprValue && b instanceof EntityExprValue) return a.equals(b);
    return ExprExecutorUtil.match(mySupport.getStringRepresentationInternal(a), mySupport.getStringRepresentationInternal(b));
  }
}
