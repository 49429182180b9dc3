package com.almworks.jira.structure.expr.executor;

/**
 * How a number that a function returns is meant to be shown in the debugger.
 */
public enum ExprNumberValueFormat {
  /** 1 is true, 0 is false */
  BOOLEAN,
  /** milliseconds since the epoch */
  DATETIME,
  /** milliseconds */
  DURATION
}
