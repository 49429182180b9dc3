/*
 * Gives per-field properties; the renderer type defaults to null.
 */
package com.almworks.jira.structure.structurefield.internalapi;

public interface StructureFieldProperties {
  default String getRendererType() {
    return null;
  }
}
