// Stand-in for the Jira host API: ORDER BY part of a JQL query (declaration only).
package com.atlassian.query.order;

import java.util.List;

public interface OrderBy {
  List<SearchSort> getSearchSorts();
}
