package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprNumberValueFormat;

/**
 * Not a subtype of ExprFunction; a function implements both interfaces to opt in.
 */
public interface ExprDebugAwareFunction {
  /**
   * If an expression function implements this interface, the debugger can display the return value using this format.
   * Note, that this value is used only for display purposes, all calculations are done with full precision.
   */
  ExprNumberValueFormat getDebugValueFormat();
}
