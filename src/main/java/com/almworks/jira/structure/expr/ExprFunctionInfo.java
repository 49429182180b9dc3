/*
 * Adds a hidden flag to element info.
 */
package com.almworks.jira.structure.expr;

public interface ExprFunctionInfo extends ExprElementInfo {
  boolean isHidden();
}
