/*
 * Adds headers after a resource method has run, telling browsers and proxies not to store or reuse
 * its response.
 */
package com.almworks.structure.commons.rest;

import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;

import javax.ws.rs.core.MultivaluedMap;
import java.lang.reflect.InvocationTargetException;

/**
 * Forbids caching the responses: they reflect data that changes all the time.
 */
public class NoCacheRestInterceptor implements ResourceInterceptor {
  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    // The method runs first; if it throws, the headers aren't added.
    invocation.invoke();
    MultivaluedMap<String, Object> headers = invocation.getHttpContext().getResponse().getHttpHeaders();
    headers.putSingle("Cache-Control", "no-cache, no-store, must-revalidate");
    headers.putSingle("Pragma", "no-cache");
    headers.putSingle("Expires", "0");
  }
}
