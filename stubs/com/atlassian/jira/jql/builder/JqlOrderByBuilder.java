// Stand-in for the Jira host API: builder of the ORDER BY part of a JQL query.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.List;

public class JqlOrderByBuilder {
  private final JqlQueryBuilder myParent;
  private final List<SearchSort> mySorts = new ArrayList<>();

  JqlOrderByBuilder(JqlQueryBuilder parent, OrderBy initial) {
    myParent = parent;
    if (initial != null) mySorts.addAll(initial.getSearchSorts());
  }

  public JqlOrderByBuilder add(String field, SortOrder order) {
    mySorts.add(new SearchSort(field, order));
    return this;
  }

  public JqlOrderByBuilder issueKey(SortOrder order) {
    return add("issuekey", order);
  }

  public JqlOrderByBuilder lastViewedDate(SortOrder order) {
    return add("lastViewed", order);
  }

  public Query buildQuery() {
    return myParent.buildQuery();
  }

  OrderBy buildOrderBy() {
    return new OrderByImpl(mySorts);
  }
}
