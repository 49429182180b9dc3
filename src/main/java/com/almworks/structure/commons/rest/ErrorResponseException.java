package com.almworks.structure.commons.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Ends a resource method with the given response.
 */
public class ErrorResponseException extends WebApplicationException {
  public ErrorResponseException(Response response) {
    super(response);
  }
}
