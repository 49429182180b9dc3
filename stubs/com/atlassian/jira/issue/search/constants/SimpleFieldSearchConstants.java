// Stand-in for the Jira host API: search constants of a system field.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;

public class SimpleFieldSearchConstants {
  private final ClauseNames myJqlClauseNames;

  public SimpleFieldSearchConstants(ClauseNames jqlClauseNames) {
    myJqlClauseNames = jqlClauseNames;
  }

  public ClauseNames getJqlClauseNames() {
    return myJqlClauseNames;
  }
}
