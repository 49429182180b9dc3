// Stand-in for the Jira host API: user search (declaration only).
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface UserSearchService {
  boolean canShowEmailAddresses(JiraServiceContext context);

  List<ApplicationUser> findUsers(JiraServiceContext context, String query, UserSearchParams params);

  List<ApplicationUser> findUsers(String query, UserSearchParams params);
}
