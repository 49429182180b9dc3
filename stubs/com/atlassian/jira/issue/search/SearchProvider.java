// Stand-in for the Jira host API: low-level search of the issue index (declaration only).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import org.apache.lucene.search.Collector;

public interface SearchProvider {
  /**
   * Gives the collector the index documents of the issues that match the query, that the user may see and that match
   * the Lucene query too.
   */
  void search(Query query, ApplicationUser searcher, Collector collector, org.apache.lucene.search.Query andQuery)
    throws SearchException;

  /** The same as search, for all issues whatever the user may see. */
  void searchOverrideSecurity(Query query, ApplicationUser searcher, Collector collector, org.apache.lucene.search.Query andQuery)
    throws SearchException;
}
