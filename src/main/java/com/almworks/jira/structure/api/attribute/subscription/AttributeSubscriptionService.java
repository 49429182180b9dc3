package com.almworks.jira.structure.api.attribute.subscription;

import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the attribute subscriptions of the users: a subscription follows the values of some
 * attributes for some rows of a forest, so that a client can poll for their changes.
 */
public interface AttributeSubscriptionService {
  @NotNull
  AttributeSubscription createSubscription();

  /**
   * @throws StructureException if there is no such subscription, or it belongs to another user
   */
  @NotNull
  AttributeSubscription getSubscription(@Nullable Long subscriptionId) throws StructureException;

  void dropSubscription(@Nullable Long subscriptionId);
}
