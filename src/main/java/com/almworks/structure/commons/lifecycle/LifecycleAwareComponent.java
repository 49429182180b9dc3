package com.almworks.structure.commons.lifecycle;

import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A component that the host starts once it is up and stops when the app goes down. A component is
 * started at most once; once stopped, it stays stopped.
 */
public abstract class LifecycleAwareComponent implements LifecycleAware {
  private static final Logger logger = LoggerFactory.getLogger(LifecycleAwareComponent.class);
  private static final int NEW = 0, STARTED = 1, STOPPED = 2;

  private final AtomicInteger myState = new AtomicInteger(NEW);

  @Override
  public void onStart() {
    start();
  }

  @Override
  public void onStop() {
    stop();
  }

  public void start() {
    if (!myState.compareAndSet(NEW, STARTED)) return;
    try {
      startComponent();
    } catch (Exception | LinkageError e) {
      logger.error("cannot start " + this, e);
    }
  }

  public void stop() {
    if (myState.getAndSet(STOPPED) != STARTED) return;
    try {
      stopComponent();
    } catch (Exception | LinkageError e) {
      logger.error("cannot stop " + this, e);
    }
  }

  protected void startComponent() throws Exception {
  }

  protected void stopComponent() throws Exception {
  }

  /**
   * Starts a delegate that lives as long as this component, if it has a life cycle.
   */
  protected static void delegateStart(Object delegate) {
    if (delegate instanceof LifecycleAware) ((LifecycleAware) delegate).onStart();
  }

  protected static void delegateStop(Object delegate) {
    if (delegate instanceof LifecycleAware) ((LifecycleAware) delegate).onStop();
  }

  public boolean isStarted() {
    return myState.get() == STARTED;
  }

  public boolean isStopped() {
    return myState.get() == STOPPED;
  }

  /**
   * Called on entry to the component's services: they may not be used after it has stopped.
   */
  protected void check() {
    if (isStopped()) throw new StructureStoppedException(this + " is stopped");
  }
}
