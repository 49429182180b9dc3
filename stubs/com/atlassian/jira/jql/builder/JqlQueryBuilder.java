// Stand-in for the Jira host API: builder of JQL queries (where clause and order).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

public class JqlQueryBuilder {
  private final DefaultJqlClauseBuilder myWhere;
  private final JqlOrderByBuilder myOrderBy;

  private JqlQueryBuilder(Query query) {
    myWhere = new DefaultJqlClauseBuilder(this, query == null ? null : query.getWhereClause());
    myOrderBy = new JqlOrderByBuilder(this, query == null ? null : query.getOrderByClause());
  }

  public static JqlQueryBuilder newBuilder() {
    return new JqlQueryBuilder(null);
  }

  /** Starts from the where clause and order of the given query. */
  public static JqlQueryBuilder newBuilder(Query query) {
    return new JqlQueryBuilder(query);
  }

  public static JqlClauseBuilder newClauseBuilder() {
    return newBuilder().where();
  }

  /** Starts from the where clause of the given query; its order is dropped. */
  public static JqlClauseBuilder newClauseBuilder(Query query) {
    return new JqlQueryBuilder(query == null ? null : new QueryImpl(query.getWhereClause(), null, null)).where();
  }

  public JqlClauseBuilder where() {
    return myWhere;
  }

  public JqlOrderByBuilder orderBy() {
    return myOrderBy;
  }

  public Query buildQuery() {
    return new QueryImpl(myWhere.buildClause(), myOrderBy.buildOrderBy(), null);
  }
}
