// Stand-in for the service desk API: look-up of request types (declaration only).
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface RequestTypeService {
  RequestTypeQuery.Builder newQueryBuilder();

  PagedResponse<RequestType> getRequestTypes(ApplicationUser user, RequestTypeQuery query);
}
