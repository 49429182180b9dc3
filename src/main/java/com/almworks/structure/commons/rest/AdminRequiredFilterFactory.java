/*
 * Installs a Jersey request filter on each resource method that carries AdminRequired, either on
 * itself or on its resource class, and leaves every other method without filters. The filter looks
 * up the logged-in user on each request and rejects the call before the method runs unless that
 * user holds the global administer permission.
 */
package com.almworks.structure.commons.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.*;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;
import java.util.Collections;
import java.util.List;

/**
 * Refuses the calls of resources and methods marked {@link AdminRequired} to all but Jira administrators.
 */
@Provider
public class AdminRequiredFilterFactory implements ResourceFilterFactory {
  @Override
  public List<ResourceFilter> create(AbstractMethod method) {
    // Either place counts; returning null gives the method no filters at all.
    if (!method.isAnnotationPresent(AdminRequired.class) && !method.getResource().isAnnotationPresent(AdminRequired.class)) {
      return null;
    }
    ContainerRequestFilter check = request -> {
      ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
      if (user == null || !ComponentAccessor.getComponent(GlobalPermissionManager.class).hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
        // No user means 401 Unauthorized; a logged-in user without the permission gets 403
        // Forbidden.
        throw new WebApplicationException(user == null ? Response.Status.UNAUTHORIZED : Response.Status.FORBIDDEN);
      }
      return request;
    };
    return Collections.singletonList(new ResourceFilter() {
      @Override
      public ContainerRequestFilter getRequestFilter() {
        return check;
      }

      @Override
      public ContainerResponseFilter getResponseFilter() {
        // Nothing is done to the response.
        return null;
      }
    });
  }
}
