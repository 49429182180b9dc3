/*
 * Aggregation description type that adds nothing to ExprElementInfo.
 */
package com.almworks.jira.structure.expr;

public interface ExprAggregationInfo extends ExprElementInfo {
}
