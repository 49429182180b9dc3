// Stand-in for the Jira host API: the HTTP request that the current thread serves.
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

public final class ExecutingHttpRequest {
  private static final ThreadLocal<HttpServletRequest> ourRequest = new ThreadLocal<>();

  private ExecutingHttpRequest() {
  }

  /** Null outside a request. */
  public static HttpServletRequest get() {
    return ourRequest.get();
  }

  public static void set(HttpServletRequest request) {
    ourRequest.set(request);
  }

  public static void clear() {
    ourRequest.remove();
  }
}
