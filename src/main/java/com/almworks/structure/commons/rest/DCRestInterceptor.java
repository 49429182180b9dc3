package com.almworks.structure.commons.rest;

import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;

import java.lang.reflect.InvocationTargetException;

/**
 * In a cluster, names the node that answered, so that a client can tell when versions it holds come
 * from another node.
 */
public class DCRestInterceptor implements ResourceInterceptor {
  public static final String NODE_HEADER = "X-Structure-Node";

  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    invocation.invoke();
    if (CommonUtil.isDataCenter()) {
      invocation.getHttpContext().getResponse().getHttpHeaders().putSingle(NODE_HEADER, CommonUtil.nodeId());
    }
  }
}
