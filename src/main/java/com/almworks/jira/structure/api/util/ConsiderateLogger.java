/*
 * Wraps an SLF4J logger and limits warn and info messages per key. shouldLog keeps, in a
 * concurrent map, the last time each key was written, and lets a key through at most once per
 * interval. A refused message goes to debug, and only if debug is enabled. The text is the key and
 * the message joined by a space.
 */
package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * A logger that does not flood the log: a message with a given key is written at its level at most
 * once per interval; repeats within the interval go to the debug level.
 */
public class ConsiderateLogger {
  /**
   * Ten minutes, that is 600,000 milliseconds.
   */
  private static final long INTERVAL = TimeUnit.MINUTES.toMillis(10);
  private static final int MAX_KEYS = 10_000;

  @NotNull
  private final Logger myLogger;
  private final ConcurrentMap<String, Long> myLastLogged = new ConcurrentHashMap<>();

  public ConsiderateLogger(@NotNull Logger logger) {
    myLogger = logger;
  }

  public void warn(String key, String message) {
    warn(key, message, null);
  }

  public void warn(String key, String message, @Nullable Throwable e) {
    String text = key + " " + message;
    if (shouldLog(key)) {
      myLogger.warn(text, e);
    } else if (myLogger.isDebugEnabled()) {
      myLogger.debug(text, e);
    }
  }

  public void info(String key, String message) {
    info(key, message, null);
  }

  public void info(String key, String message, @Nullable Throwable e) {
    String text = key + " " + message;
    if (shouldLog(key)) {
      myLogger.info(text, e);
    } else if (myLogger.isDebugEnabled()) {
      myLogger.debug(text, e);
    }
  }

  private boolean shouldLog(String key) {
    long now = System.currentTimeMillis();
    // Bounds memory: once more than 10,000 keys are stored, the whole map is emptied, so any key
    // may log at its own level again right away.
    if (myLastLogged.size() > MAX_KEYS) myLastLogged.clear();
    Long last = myLastLogged.get(key);
    // Example: with last = 0, now = 300,000 gives 300,000 < 600,000, so the message is refused.
    // now = 600,000 is not below the interval, so it is allowed.
    if (last != null && now - last < INTERVAL) return false;
    // The conditional insert or replace lets only one of several threads racing on the same key
    // win. The others get false and log at debug instead of writing a duplicate.
    return last == null ? myLastLogged.putIfAbsent(key, now) == null : myLastLogged.replace(key, last, now);
  }
}
