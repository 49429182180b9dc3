package com.almworks.jira.structure.api.view;

/**
 * A view as offered in the views menu of a structure.
 */
public interface StructureViewMenuItem {
  StructureView getView();
}
