/*
 * Wraps each resource method call and turns the exceptions it throws into HTTP responses set on
 * the call's context, instead of letting them propagate. ErrorResponseException supplies its own
 * response, and InvalidDataException becomes 400 with its message as plain text.
 * StructureException becomes a JSON RestStructureError with a status chosen by the error's
 * category.
 */
package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.lang.reflect.InvocationTargetException;

/**
 * Turns the app's exceptions thrown by a resource method into error responses.
 */
public class StructureRestInterceptor implements ResourceInterceptor {
  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    try {
      invocation.invoke();
    } catch (InvocationTargetException e) {
      // Reflection wraps what the method threw; the cause is the exception to map.
      Response response = toResponse(e.getCause());
      // Exceptions with no mapping are rethrown unchanged.
      if (response == null) throw e;
      invocation.getHttpContext().getResponse().setResponse(response);
    }
  }

  private static Response toResponse(Throwable t) {
    if (t instanceof ErrorResponseException) {
      return ((ErrorResponseException) t).getResponse();
    }
    if (t instanceof InvalidDataException) {
      return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN_TYPE).entity(t.getMessage()).build();
    }
    if (t instanceof StructureException) {
      StructureException e = (StructureException) t;
      Response.Status status;
      switch (e.getError().getCategory()) {
      case INVALID_INPUT:
        status = Response.Status.BAD_REQUEST;
        break;
      case NO_PERMISSION:
        status = Response.Status.FORBIDDEN;
        break;
      case NOT_FOUND:
        status = Response.Status.NOT_FOUND;
        break;
      // Any other category gives 500 Internal Server Error.
      default:
        status = Response.Status.INTERNAL_SERVER_ERROR;
      }
      return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(RestStructureError.structureException(e)).build();
    }
    return null;
  }
}
