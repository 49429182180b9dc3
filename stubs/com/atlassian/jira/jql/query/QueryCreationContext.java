// Stand-in for the Jira host API: who a JQL query is run for (declaration only).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public interface QueryCreationContext {
  ApplicationUser getApplicationUser();

  boolean isSecurityOverriden();
}
