package com.almworks.structure.commons.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks, on start or on the first question, that the database service works for the app, retrying
 * for up to a minute; {@link #onFail()} handles a failure.
 */
public abstract class AOInitializerImplBase extends LifecycleAwareComponent implements AOInitializer {
  private static final Logger logger = LoggerFactory.getLogger(AOInitializerImplBase.class);
  private static final long TIMEOUT = 60_000;
  private static final long RETRY_PAUSE = 1000;

  private final String myPluginKey;
  private boolean myInitialized;

  protected AOInitializerImplBase(String pluginKey) {
    myPluginKey = pluginKey;
  }

  @Override
  protected synchronized void startComponent() throws InterruptedException {
    long deadline = System.currentTimeMillis() + TIMEOUT;
    while (true) {
      try {
        checkInitialized();
        myInitialized = true;
        return;
      } catch (Exception | LinkageError e) {
        if (System.currentTimeMillis() >= deadline) {
          logger.error("database service of " + myPluginKey + " is not available", e);
          onFail();
          return;
        }
        logger.debug("waiting for the database service", e);
      }
      Thread.sleep(RETRY_PAUSE);
    }
  }

  @Override
  public synchronized boolean isInitialized() {
    start();
    return myInitialized;
  }

  /**
   * Throws if the database service doesn't work.
   */
  protected abstract void checkInitialized();

  protected void onFail() {
    logger.error(myPluginKey + " will not be able to store or read its data");
  }
}
