/*
 * Coalesces run calls into throttled executions of a wrapped task. The first run while idle sets a
 * request flag and starts a daemon thread that sleeps until the interval since the last execution
 * has passed, then runs the task; further calls while a request is pending return at once.
 * Disabling interrupts every waiting or running thread under the lock of the thread list; enabling
 * starts a request that was pending with no delay. The request flag, last-run time and thread list
 * are shared between callers and the worker threads.
 */
package com.almworks.jira.structure.util;

import com.almworks.structure.commons.lifecycle.JiraThreadEnv;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottledRunnableImpl implements ThrottledRunnable {
  private static final Logger logger = LoggerFactory.getLogger(ThrottledRunnableImpl.class);

  private final long myInterval;
  private final String myName;
  private final Runnable myRunnable;
  private final AtomicBoolean myRunRequested = new AtomicBoolean();
  private final AtomicBoolean myEnabled;
  private final AtomicInteger myThreadGeneration = new AtomicInteger();
  private final Collection<Thread> myThreads = Lists.newArrayList();
  private volatile long myLastRun;

  public ThrottledRunnableImpl(long timeInterval, String name, boolean enabled, Runnable runnable) {
    myInterval = timeInterval;
    myName = name;
    myEnabled = new AtomicBoolean(enabled);
    myRunnable = runnable;
  }

  public void run() {
    // Only the caller that flips the flag schedules; with a 1000 ms interval and the last
    // execution 300 ms ago the delay is 700 ms, and before any execution myLastRun is 0, so the
    // delay becomes 0.
    if (!myRunRequested.compareAndSet(false, true))
      return;
    long now = System.currentTimeMillis();
    long timeFromLastRun = now - myLastRun;
    schedule(Math.max(myInterval - timeFromLastRun, 0));
  }

  public void setEnabled(boolean enabled) {
    if (!enabled) {
      synchronized (myThreads) {
        // Interrupting inside the lock keeps schedule from adding a thread between the flag change
        // and the loop.
        if (myEnabled.compareAndSet(true, false))
          for (Thread t : myThreads)
            t.interrupt();
      }
    } else {
      if (!myEnabled.compareAndSet(false, true))
        return;
      // A request left pending while disabled stays flagged, blocking further run calls, until
      // enabling here schedules it.
      if (myRunRequested.get())
        schedule(0);
      else
        return;
    }
  }

  public boolean isEnabled() {
    return myEnabled.get();
  }

  private void schedule(long delay) {
    String name = "Structure-throttled-" + myName + " #" + myThreadGeneration.incrementAndGet();
    Thread thread = new Thread(new DelayedTask(delay), name);
    thread.setDaemon(true);
    thread.setContextClassLoader(getClass().getClassLoader());
    synchronized(myThreads) {
      // Checked under the same lock as setEnabled, so no thread starts after a disable; the
      // request flag stays set for the next enable.
      if (!myEnabled.get()) {
        logger.info("Throttled runnable cannot be executed now. Waiting for the component to start");
        return;
      }
      myThreads.add(thread);
      thread.start();
    }
  }

  private class DelayedTask implements Runnable {
    private final long myDelay;

    private DelayedTask(long delay) {
      myDelay = delay;
    }

    public void run() {
      final JiraThreadEnv env = new JiraThreadEnv();
      try {
        if (myDelay > 0)
          Thread.sleep(myDelay);
        // The flag is cleared before the task runs, so a run call during execution schedules a new
        // thread that waits one interval from this start.
        myLastRun = System.currentTimeMillis();
        myRunRequested.set(false);
        myRunnable.run();
      } catch (ThreadDeath ex) {
        throw ex;
      } catch (InterruptedException ex) {
        logger.warn(myName + " terminating");
      } catch (Throwable t) {
        logger.warn(myName + " terminating", t);
      } finally {
        env.clear();
        // Removing the finished thread keeps a later disable from interrupting it.
        synchronized (myThreads) {
          myThreads.remove(Thread.currentThread());
        }
      }
    }
  }

  public static ThrottledRunnable throttle(long timeInterval, String name, boolean enabled, Runnable runnable) {
    return new ThrottledRunnableImpl(timeInterval, name, enabled, runnable);
  }
}
