/*
 * Pairs a subscription id with its window and a values update.
 */
package com.almworks.jira.structure.rest.v2.data;

public class RestSubscriptionData {
  public Long id;
  public RestSubscriptionWindow window;
  public RestSubscriptionUpdate valuesUpdate;
}
