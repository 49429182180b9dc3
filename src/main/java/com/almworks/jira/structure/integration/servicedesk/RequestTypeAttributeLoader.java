/*
 * Turns request type items into attribute values. loadValue takes the numeric id of the identity
 * and asks the integration for that request type, passing the context's user. It hands a found
 * request type to the subclass's getValue. An identity without a long id, or a request type the
 * integration returns null for, gives an undefined value and getValue is not called.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads a value of request type items from the request type, as the current user sees it; undefined
 * for a request type that cannot be loaded.
 */
public abstract class RequestTypeAttributeLoader<T> extends ItemTypeAttributeLoader<T> {
  private final ServiceDeskIntegration myIntegration;

  protected RequestTypeAttributeLoader(@NotNull ServiceDeskIntegration integration, @NotNull AttributeSpec<T> spec) {
    // The base class gets the request type item type together with the spec.
    super(spec, CoreItemTypes.SD_REQUEST_TYPE);
    myIntegration = integration;
  }

  /**
   * Called only with a request type that was found, so implementations never see null here.
   */
  protected abstract AttributeValue<T> getValue(@NotNull RequestType requestType, @NotNull ItemAttributeContext context);

  @Nullable
  @Override
  public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
    // Only identities that carry a long id are looked up; the id is cast to int to match the
    // integer id that loadRequestType takes.
    RequestType requestType = itemId.isLongId() ? myIntegration.loadRequestType((int) itemId.getLongId(), context.getUser()) : null;
    return requestType == null ? AttributeValue.undefined() : getValue(requestType, context);
  }
}
