package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprNuance;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the extra dependencies that functions report.
 */
public interface ExprNuanceCollector {
  void dependsOn(@NotNull ExprNuance.Dependency dependency);
}
