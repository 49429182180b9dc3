// Stand-in for the service desk API: one page of results (declaration only).
package com.atlassian.servicedesk.api.util.paging;

import java.util.List;
import java.util.Optional;

public interface PagedResponse<T> {
  List<T> getResults();

  PagedRequest getPagedRequest();

  int size();

  Optional<T> findFirst();
}
