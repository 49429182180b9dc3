// Stand-in for the Jira host API: JQL query.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;

import java.util.Collections;

public class QueryImpl implements Query {
  private final Clause myWhereClause;
  private final OrderBy myOrderBy;
  private final String myQueryString;

  public QueryImpl(Clause whereClause, OrderBy orderBy, String queryString) {
    myWhereClause = whereClause;
    myOrderBy = orderBy == null ? new OrderByImpl(Collections.emptyList()) : orderBy;
    myQueryString = queryString;
  }

  @Override
  public Clause getWhereClause() {
    return myWhereClause;
  }

  @Override
  public OrderBy getOrderByClause() {
    return myOrderBy;
  }

  @Override
  public String getQueryString() {
    return myQueryString;
  }

  @Override
  public String toString() {
    String where = myWhereClause == null ? "" : myWhereClause.toString();
    String order = myOrderBy.toString();
    return where.isEmpty() || order.isEmpty() ? where + order : where + " " + order;
  }
}
