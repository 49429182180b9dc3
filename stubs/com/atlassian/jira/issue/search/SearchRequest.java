// Stand-in for the Jira host API: a saved filter (or an unsaved search) and its query.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public class SearchRequest {
  private final Query myQuery;
  private final Long myId;
  private final String myName;

  public SearchRequest(Query query) {
    this(query, null, null);
  }

  public SearchRequest(Query query, Long id, String name) {
    myQuery = query;
    myId = id;
    myName = name;
  }

  public Query getQuery() {
    return myQuery;
  }

  public Long getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }
}
