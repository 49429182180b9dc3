// Stand-in for the Jira host API: who a JQL query is run for.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContextImpl implements QueryCreationContext {
  private final ApplicationUser myUser;
  private final boolean mySecurityOverriden;

  public QueryCreationContextImpl(ApplicationUser user, boolean securityOverriden) {
    myUser = user;
    mySecurityOverriden = securityOverriden;
  }

  @Override
  public ApplicationUser getApplicationUser() {
    return myUser;
  }

  @Override
  public boolean isSecurityOverriden() {
    return mySecurityOverriden;
  }
}
