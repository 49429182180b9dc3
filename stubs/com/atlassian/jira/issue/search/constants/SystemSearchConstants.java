// Stand-in for the Jira host API: search constants of the system fields.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;

public final class SystemSearchConstants {
  private static final SimpleFieldSearchConstants SAVED_FILTER =
    new SimpleFieldSearchConstants(new ClauseNames("filter", "request", "savedFilter", "searchRequest"));

  private SystemSearchConstants() {
  }

  public static SimpleFieldSearchConstants forSavedFilter() {
    return SAVED_FILTER;
  }
}
