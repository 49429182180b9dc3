/*
 * Gives field code a time zone and a cache accessor.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprCacheAccessor;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public interface ExprFieldContext {
  @NotNull
  TimeZone getTimeZone();
  @NotNull
  ExprCacheAccessor getCacheAccessor();
}
