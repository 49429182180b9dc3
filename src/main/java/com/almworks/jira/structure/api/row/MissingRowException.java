package com.almworks.jira.structure.api.row;

/**
 * Thrown when a row id is not known to the row manager.
 */
public class MissingRowException extends RuntimeException {
  private final long myRow;

  public MissingRowException(long row) {
    this(row, "row " + row + " is missing");
  }

  public MissingRowException(long row, String message) {
    super(message);
    myRow = row;
  }

  public long getRow() {
    return myRow;
  }
}
