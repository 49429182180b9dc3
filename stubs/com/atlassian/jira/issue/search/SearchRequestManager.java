// Stand-in for the Jira host API: saved filter manager (declaration only).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface SearchRequestManager {
  /** Null if there is no such filter or the user may not see it. */
  SearchRequest getSearchRequestById(ApplicationUser user, Long id);

  List<SearchRequest> findByNameIgnoreCase(String name);
}
