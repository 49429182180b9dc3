/*
 * Unchecked exception for database-layer failures, so callers need not declare it; it takes a
 * message, a message and cause, or a cause.
 */
package com.almworks.structure.commons.db;

/**
 * Unchecked failure of the database layer.
 */
public class StorageSubsystemException extends RuntimeException {
  public StorageSubsystemException(String message) {
    super(message);
  }

  public StorageSubsystemException(String message, Throwable cause) {
    super(message, cause);
  }

  public StorageSubsystemException(Throwable cause) {
    super(cause);
  }
}
