// Stand-in for the Jira host API: the request context handed to web fragments.
package com.atlassian.jira.plugin.webfragment.model;

import javax.servlet.http.HttpServletRequest;

public class JiraHelper {
  private final HttpServletRequest myRequest;

  public JiraHelper(HttpServletRequest request) {
    myRequest = request;
  }

  public HttpServletRequest getRequest() {
    return myRequest;
  }
}
