// Stand-in for the Jira host API: keeps the Velocity request data per thread.
package com.atlassian.jira.util.velocity;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.opensymphony.util.TextUtils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps one request context per thread: the servlet side caches it and Velocity code reads it
 * back. getDefaultVelocityParams sets only six defaults, with an empty base URL when no context is
 * cached, and lets the starting parameters override them; the host's factory puts many more
 * entries into the map.
 */
public class DefaultVelocityRequestContextFactory implements VelocityRequestContextFactory {
  private static final ThreadLocal<VelocityRequestContext> ourContext = new ThreadLocal<>();

  /** Makes the request the current thread's Velocity request. */
  public static void cacheVelocityRequestContext(String baseUrl, HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    ourContext.set(new SimpleVelocityRequestContext(baseUrl, baseUrl, request.getParameterMap(),
      session == null ? null : new VelocityRequestSession() {
        @Override
        public String getId() {
          return session.getId();
        }

        @Override
        public Object getAttribute(String name) {
          return session.getAttribute(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
          return session.getAttributeNames();
        }
      }));
  }

  /** Null outside a request. */
  @Override
  public VelocityRequestContext getJiraVelocityRequestContext() {
    return ourContext.get();
  }

  @Override
  public void setVelocityRequestContext(String baseUrl, HttpServletRequest request) {
    cacheVelocityRequestContext(baseUrl, request);
  }

  @Override
  public void setVelocityRequestContext(VelocityRequestContext context) {
    ourContext.set(context);
  }

  @Override
  public void clearVelocityRequestContext() {
    ourContext.remove();
  }

  @Override
  public Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams, JiraAuthenticationContext authenticationContext) {
    Map<String, Object> params = new HashMap<>();
    VelocityRequestContext context = ourContext.get();
    params.put("baseurl", context == null ? "" : context.getBaseUrl());
    params.put("requestContext", context);
    params.put("authcontext", authenticationContext);
    params.put("i18n", authenticationContext.getI18nHelper());
    params.put("locale", authenticationContext.getLocale());
    params.put("textutils", new TextUtils());
    params.putAll(startingParams == null ? Collections.emptyMap() : startingParams);
    return params;
  }
}
