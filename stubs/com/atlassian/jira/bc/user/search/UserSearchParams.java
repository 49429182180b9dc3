// Stand-in for the Jira host API: parameters of a user search.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;
import java.util.function.Predicate;

public class UserSearchParams {
  private final boolean myAllowEmptyQuery;
  private final boolean myIncludeActive;
  private final boolean myIncludeInactive;
  private final boolean myCanMatchEmail;
  private final Predicate<ApplicationUser> myUserFilter;
  private final Set<Long> myProjectIds;
  private final Integer myMaxResults;
  private final boolean mySorted;
  private final boolean myIgnorePermissionCheck;

  public UserSearchParams(boolean allowEmptyQuery, boolean includeActive, boolean includeInactive, boolean canMatchEmail,
    Predicate<ApplicationUser> userFilter, Set<Long> projectIds, Integer maxResults, boolean sorted, boolean ignorePermissionCheck)
  {
    myAllowEmptyQuery = allowEmptyQuery;
    myIncludeActive = includeActive;
    myIncludeInactive = includeInactive;
    myCanMatchEmail = canMatchEmail;
    myUserFilter = userFilter;
    myProjectIds = projectIds;
    myMaxResults = maxResults;
    mySorted = sorted;
    myIgnorePermissionCheck = ignorePermissionCheck;
  }

  public boolean allowEmptyQuery() {
    return myAllowEmptyQuery;
  }

  public boolean includeActive() {
    return myIncludeActive;
  }

  public boolean includeInactive() {
    return myIncludeInactive;
  }

  public boolean canMatchEmail() {
    return myCanMatchEmail;
  }

  /** Extra condition on the found users; null for none. */
  public Predicate<ApplicationUser> getUserFilter() {
    return myUserFilter;
  }

  /** Projects whose users are searched; null for all users. */
  public Set<Long> getProjectIds() {
    return myProjectIds;
  }

  public Integer getMaxResults() {
    return myMaxResults;
  }

  public boolean isSorted() {
    return mySorted;
  }

  public boolean ignorePermissionCheck() {
    return myIgnorePermissionCheck;
  }
}
