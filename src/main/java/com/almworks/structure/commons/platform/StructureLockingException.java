package com.almworks.structure.commons.platform;

/**
 * A lock could not be taken in time.
 */
public class StructureLockingException extends Exception {
  public StructureLockingException(String message) {
    super(message);
  }

  public StructureLockingException(String message, Throwable cause) {
    super(message, cause);
  }
}
