// Stand-in for the service desk API: a customer request type (declaration only).
package com.atlassian.servicedesk.api.requesttype;

public interface RequestType {
  int getId();

  String getName();

  long getIssueTypeId();

  int getPortalId();

  long getIconId();
}
