// Stand-in for the REST plug-in module: a resource method call seen by an interceptor (declaration only).
package com.atlassian.plugins.rest.common.interceptor;

import com.sun.jersey.api.core.HttpContext;

import java.lang.reflect.InvocationTargetException;

public interface MethodInvocation {
  HttpContext getHttpContext();

  /** Calls the next interceptor, or the resource method itself. */
  void invoke() throws IllegalAccessException, InvocationTargetException;
}
