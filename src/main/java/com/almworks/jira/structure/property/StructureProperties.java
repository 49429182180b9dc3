/*
 * Defines the string constant for the "showDescription" property key.
 */
package com.almworks.jira.structure.property;

public final class StructureProperties {
  public static final String SHOW_DESCRIPTION = "showDescription";
}
