// Stand-in for the Jira host API: HTTP methods an action accepts.
package com.atlassian.jira.security.request;

public enum RequestMethod {
  GET,
  POST,
  PUT,
  DELETE,
  HEAD,
  OPTIONS
}
