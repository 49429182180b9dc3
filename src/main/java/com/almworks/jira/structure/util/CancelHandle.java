/*
 * One-shot cancellation flag with an optional callback. Running work registers a callback with
 * onCancel and calls done when it finishes. cancel then runs the callback at most once, and only
 * if done has not been called yet. Errors thrown by the callback are logged, not rethrown.
 */
package com.almworks.jira.structure.util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelHandle {
  private final static Logger logger = LoggerFactory.getLogger(CancelHandle.class);

  private final AtomicBoolean myCancelled = new AtomicBoolean();
  private volatile Runnable myWhenCancelled;
  private volatile boolean myDone;

  public void onCancel(Runnable r) {
    if (myDone)
      return;
    // Only one callback per handle: a second registration trips the assert when assertions are on,
    // and otherwise replaces the first. A callback registered after cancel() is never run.
    assert myWhenCancelled == null : myWhenCancelled;
    myWhenCancelled = r;
  }

  public void done() {
    myDone = true;
    myWhenCancelled = null;
  }

  public void cancel() {
    // compareAndSet lets only the first cancel proceed, and isCancelled stays true even after
    // done().
    if (!myCancelled.compareAndSet(false, true))
      return;
    if (myDone)
      return;
    Runnable whenCancelled = myWhenCancelled;
    if (whenCancelled != null) {
      try {
        whenCancelled.run();
      } catch (Exception|LinkageError e) {
        logger.error("error cancelling", e);
      }
    }
  }

  public boolean isCancelled() {
    return myCancelled.get();
  }
}
