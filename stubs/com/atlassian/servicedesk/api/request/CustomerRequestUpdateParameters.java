// Stand-in for the service desk API: the changes of a customer request update (declaration only).
package com.atlassian.servicedesk.api.request;

import com.atlassian.jira.issue.Issue;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.requesttype.RequestType;

public interface CustomerRequestUpdateParameters {
  interface Builder {
    Builder issue(Issue issue);

    Builder requestType(RequestType requestType);

    Builder serviceDesk(ServiceDesk serviceDesk);

    CustomerRequestUpdateParameters build();
  }
}
