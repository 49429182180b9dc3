// Stand-in for the service desk API: a service desk of a project (declaration only).
package com.atlassian.servicedesk.api;

public interface ServiceDesk {
  int getId();
}
