// Stand-in for the service desk API: changes of customer requests (declaration only).
package com.atlassian.servicedesk.api.request;

import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskCustomerRequestService {
  CustomerRequestUpdateParameters.Builder newUpdateBuilder();

  void updateCustomerRequest(ApplicationUser user, CustomerRequestUpdateParameters parameters);
}
