package com.almworks.structure.commons.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs {@link #doStart()} once, on the first call to {@link #start()}, whoever makes it.
 */
public abstract class Starter {
  private static final Logger logger = LoggerFactory.getLogger(Starter.class);

  private final String myName;
  private final AtomicBoolean myStarted = new AtomicBoolean();

  protected Starter(String name) {
    myName = name;
  }

  public void start() {
    if (myStarted.compareAndSet(false, true)) {
      logger.debug("starting {}", myName);
      doStart();
    }
  }

  protected abstract void doStart();
}
