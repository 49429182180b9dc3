package com.almworks.jira.structure.integration.servicedesk;

import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request type with the portal it belongs to. Its key, {@code portalId/requestTypeId}, is how the
 * request type field keeps the request type of an issue.
 */
public class RequestTypeWrapper {
  @Nullable
  private final Portal myPortal;
  @NotNull
  private final RequestType myType;

  public RequestTypeWrapper(@Nullable Portal portal, @NotNull RequestType type) {
    myPortal = portal;
    myType = type;
  }

  @NotNull
  public String getKey() {
    return myType.getPortalId() + "/" + myType.getId();
  }

  @Nullable
  public Portal getPortal() {
    return myPortal;
  }

  @NotNull
  public RequestType getType() {
    return myType;
  }
}
