package com.almworks.jira.structure.api.util;

import org.slf4j.Logger;

/**
 * Logging helpers.
 */
public class LoggingUtils {
  /** Logs a warning; the stack trace is added only when debug logging is on. */
  public static void warnExceptionIfDebug(Logger log, String message, Throwable e) {
    if (log.isDebugEnabled()) {
      log.warn(message, e);
    } else {
      log.warn(message + ": " + e);
    }
  }
}
