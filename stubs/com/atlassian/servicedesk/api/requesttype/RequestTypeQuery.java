// Stand-in for the service desk API: a query for request types (declaration only).
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface RequestTypeQuery {
  interface Builder {
    Builder serviceDesk(int serviceDeskId);

    Builder requestType(int requestTypeId);

    Builder issue(long issueId);

    Builder pagedRequest(PagedRequest pagedRequest);

    RequestTypeQuery build();
  }
}
