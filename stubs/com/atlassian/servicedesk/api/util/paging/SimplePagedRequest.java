// Stand-in for the service desk API: a page request by start index and limit.
package com.atlassian.servicedesk.api.util.paging;

public class SimplePagedRequest implements PagedRequest {
  private final int myStart;
  private final int myLimit;

  public SimplePagedRequest(int start, int limit) {
    myStart = start;
    myLimit = limit;
  }

  @Override
  public int getStart() {
    return myStart;
  }

  @Override
  public int getLimit() {
    return myLimit;
  }
}
