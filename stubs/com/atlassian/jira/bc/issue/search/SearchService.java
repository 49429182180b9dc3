// Stand-in for the Jira host API: JQL search service (declaration only).
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchService {
  MessageSet validateQuery(ApplicationUser searcher, Query query);

  /** The issues that match and that the user may see. */
  SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException;

  /** The issues that match, whatever the user may see. */
  SearchResults<Issue> searchOverrideSecurity(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException;
}
