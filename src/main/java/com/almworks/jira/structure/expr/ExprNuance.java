package com.almworks.jira.structure.expr;

import java.util.Set;

/**
 * What the result of an expression depends on beyond its variables.
 */
public interface ExprNuance {
  Set<Dependency> getExtraDependencies();

  enum Dependency {
    /**
     * The result changes with time, as now() does.
     */
    CURRENT_TIME,
    USER_TIMEZONE,
    USER_LOCALE
  }
}
