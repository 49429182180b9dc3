/*
 * Checked exception with the three usual constructors, each passing its message and cause straight
 * to Exception.
 */
package com.almworks.jira.structure.api.job;

/**
 * A job cannot be accepted or managed.
 */
public class StructureJobException extends Exception {
  public StructureJobException(String message) {
    super(message);
  }

  public StructureJobException(String message, Throwable cause) {
    super(message, cause);
  }

  public StructureJobException(Throwable cause) {
    super(cause);
  }
}
