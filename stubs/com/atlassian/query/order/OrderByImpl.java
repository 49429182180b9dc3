// Stand-in for the Jira host API: ORDER BY part of a JQL query.
package com.atlassian.query.order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class OrderByImpl implements OrderBy {
  private final List<SearchSort> mySearchSorts;

  public OrderByImpl(List<SearchSort> searchSorts) {
    mySearchSorts = Collections.unmodifiableList(new ArrayList<>(searchSorts));
  }

  @Override
  public List<SearchSort> getSearchSorts() {
    return mySearchSorts;
  }

  @Override
  public String toString() {
    return mySearchSorts.isEmpty() ? "" : mySearchSorts.stream().map(String::valueOf).collect(Collectors.joining(", ", "ORDER BY ", ""));
  }
}
