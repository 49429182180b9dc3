/*
 * Returns the current time and, through the debug and nuance hooks, marks the result as
 * time-dependent and formatted as a date-time.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The 'now' function depends on the current time; in debug mode its value is shown as a formatted date-time.
 */
public class NowFunction implements ExprFunction, ExprDebugAwareFunction {
  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // Takes no arguments.
    arguments.require(0);
    // Milliseconds since the epoch from the system clock.
    return ExprValue.of(System.currentTimeMillis());
  }
  
  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    // Reports the current-time dependency to the collector.
    nuance.dependsOn(ExprNuance.Dependency.CURRENT_TIME);
  }
  
  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.DATETIME;
  }
}
