// Stand-in for the Jira host API: context of a service call: the user and the errors (declaration only).
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface JiraServiceContext {
  ApplicationUser getLoggedInApplicationUser();

  ErrorCollection getErrorCollection();
}
