/*
 * An unchecked exception with three constructors: message only, cause only, or both. It carries no
 * StructureError code.
 */
package com.almworks.jira.structure.api.error;

public class StructureRuntimeException extends RuntimeException {
  public StructureRuntimeException(String message) {
    super(message);
  }

  public StructureRuntimeException(Throwable cause) {
    super(cause);
  }

  public StructureRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
