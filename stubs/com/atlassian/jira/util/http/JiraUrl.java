// Stand-in for the Jira host API: base URL of the host from a request.
package com.atlassian.jira.util.http;

import javax.servlet.http.HttpServletRequest;

public final class JiraUrl {
  private JiraUrl() {
  }

  /** Scheme, server, port unless the scheme's default, and context path, e.g. http://localhost:2990/jira. */
  public static String constructBaseUrl(HttpServletRequest request) {
    String scheme = request.getScheme();
    int port = request.getServerPort();
    boolean defaultPort = port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
  }
}
