// Stand-in for the service desk API: a page of results to fetch (declaration only).
package com.atlassian.servicedesk.api.util.paging;

public interface PagedRequest {
  int getStart();

  int getLimit();
}
