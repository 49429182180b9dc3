// Stand-in for the Jira host API: writes queries and values as JQL text (declaration only).
package com.atlassian.jira.jql.util;

import com.atlassian.query.Query;

public interface JqlStringSupport {
  /** The query as JQL text. */
  String generateJqlString(Query query);
}
