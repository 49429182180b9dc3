// Stand-in for the Jira host API: context of a service call.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class JiraServiceContextImpl implements JiraServiceContext {
  private final ApplicationUser myUser;
  private final ErrorCollection myErrorCollection = new SimpleErrorCollection();

  public JiraServiceContextImpl(ApplicationUser user) {
    myUser = user;
  }

  @Override
  public ApplicationUser getLoggedInApplicationUser() {
    return myUser;
  }

  @Override
  public ErrorCollection getErrorCollection() {
    return myErrorCollection;
  }
}
