// Stand-in for the Jira host API: one page of search results.
package com.atlassian.jira.issue.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResults<T> {
  private final List<T> myResults;

  public SearchResults(List<T> results) {
    myResults = Collections.unmodifiableList(new ArrayList<>(results));
  }

  public List<T> getResults() {
    return myResults;
  }
}
