// Stand-in for the REST plug-in module: code run around a resource method call (declaration only).
package com.atlassian.plugins.rest.common.interceptor;

import java.lang.reflect.InvocationTargetException;

public interface ResourceInterceptor {
  void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException;
}
