/*
 * Describes what a subscription covers: a forest spec, a list of row ids and the attributes wanted
 * for those rows.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;

import java.util.List;

public class RestSubscriptionWindow {
  public RestForestSpec forestSpec;
  public List<Long> rows;
  public List<RestAttributeSpec> attributes;
}
