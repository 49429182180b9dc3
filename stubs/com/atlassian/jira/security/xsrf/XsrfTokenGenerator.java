// Stand-in for the Jira host API: tokens against cross-site request forgery (declaration only).
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
  /** The token of the request's session, made if there is none yet. */
  String generateToken(HttpServletRequest request);

  boolean validateToken(HttpServletRequest request, String token);
}
