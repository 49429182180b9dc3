// Stand-in for the Jira host API: saved filter service (declaration only).
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

public interface SearchRequestService {
  /** Null, with an error in the context, if there is no such filter or the user may not see it. */
  SearchRequest getFilter(JiraServiceContext context, Long filterId);
}
