package com.almworks.jira.structure.api.sync;

/**
 * A synchronizer or sync instance cannot be run, found or changed.
 */
public class StructureSynchronizerException extends Exception {
  public StructureSynchronizerException(String message) {
    super(message);
  }

  public StructureSynchronizerException(String message, Throwable cause) {
    super(message, cause);
  }
}
