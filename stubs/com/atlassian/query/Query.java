// Stand-in for the Jira host API: JQL query: a where clause and an order (declaration only).
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

public interface Query {
  Clause getWhereClause();

  OrderBy getOrderByClause();

  /** The text the query was parsed from; null for a built query. */
  String getQueryString();
}
