package com.almworks.structure.commons.util;

/**
 * Thrown to leave a loop or a callback early; carries no stack trace.
 */
public class Break extends RuntimeException {
  public Break() {
    super(null, null, false, false);
  }

  public Break(Throwable cause) {
    super(null, cause, false, false);
  }
}
