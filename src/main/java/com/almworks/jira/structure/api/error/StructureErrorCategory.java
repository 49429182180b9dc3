package com.almworks.jira.structure.api.error;

/**
 * Broad kind of a {@link StructureError}, used to choose a response, such as an HTTP status.
 */
public enum StructureErrorCategory {
  GENERAL,
  INTERNAL,
  INVALID_INPUT,
  NO_PERMISSION,
  NOT_FOUND
}
