// Stand-in for the Crowd user-directory API: a search for users matching a restriction, with paging.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

public class UserQuery<T> {
  private final Class<T> myReturnType;
  private final TermRestriction<?> myRestriction;
  private final int myStartIndex;
  private final int myMaxResults;

  /** maxResults -1 means no limit. */
  public UserQuery(Class<T> returnType, TermRestriction<?> restriction, int startIndex, int maxResults) {
    myReturnType = returnType;
    myRestriction = restriction;
    myStartIndex = startIndex;
    myMaxResults = maxResults;
  }

  public Class<T> getReturnType() {
    return myReturnType;
  }

  public TermRestriction<?> getSearchRestriction() {
    return myRestriction;
  }

  public int getStartIndex() {
    return myStartIndex;
  }

  public int getMaxResults() {
    return myMaxResults;
  }
}
