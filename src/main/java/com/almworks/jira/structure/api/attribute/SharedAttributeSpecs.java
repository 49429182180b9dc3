package com.almworks.jira.structure.api.attribute;

/**
 * Attributes that items of every type may have.
 */
public class SharedAttributeSpecs {
  /** The address of the item's page. */
  public static final AttributeSpec<String> URL = new AttributeSpec<>("url", ValueFormat.TEXT);
}
