package com.almworks.jira.structure.api.lifecycle;

/**
 * The plug-in is stopping or stopped, so the work cannot go on.
 */
public class StructureStoppedException extends RuntimeException {
  public StructureStoppedException() {
    super("Structure is stopped");
  }

  public StructureStoppedException(String message) {
    super(message);
  }
}
