/*
 * Pings registered Pingable subjects, each at its own period, from one low-priority background
 * daemon thread. The thread starts lazily: ping and startComponent both call checkThread, and
 * checkThread starts a thread only if the component is not stopped and there are subjects.
 * pingCycle wakes every WAIT_TIME ms, pings each subject whose period has elapsed, and drops any
 * subject whose ping returns false or throws. After the list has stayed empty for two minutes the
 * thread exits, and its finally block calls checkThread again in case new subjects arrived.
 * stopComponent wakes the thread, clears the subjects and, if the thread is still alive, joins it
 * briefly and then interrupts it.
 */
package com.almworks.jira.structure.pinger;

import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingerImpl extends LifecycleAwareComponent implements Pinger {
  private static final Logger logger = LoggerFactory.getLogger(PingerImpl.class);

  /**
   * Once the subject list has stayed empty this long, the pinger thread ends itself rather than
   * idling.
   */
  private static final long IDLE_THREAD_MAX_WAIT_NANO_TIME = TimeUnit.MINUTES.toNanos(2);
  /**
   * Milliseconds the loop waits between passes, so a ping can fire up to about this long after its
   * period ends.
   */
  private static final int WAIT_TIME = 166;

  private final CopyOnWriteArrayList<PingableSubject> mySubjects = new CopyOnWriteArrayList<>();

  /**
   * Set by compareAndSet before a thread is created and reset when runPinger ends, so at most one
   * pinger thread is started at a time.
   */
  private final AtomicBoolean myThreadStarted = new AtomicBoolean(false);
  private final AtomicInteger myThreadGeneration = new AtomicInteger();

  private final Object myLock = new Object();
  private volatile Thread myThread;

  @Override
  public String toString() {
    return "structure-pinger";
  }

  @Override
  public void ping(Pingable subject, long period) {
    if (isStopped()) {
      return;
    }
    mySubjects.add(new PingableSubject(subject, period));
    // Before the component starts, subjects are only collected; startComponent launches the thread
    // later.
    if (isStarted()) {
      checkThread();
    }
  }

  @Override
  public void stopPinging(Pingable subject) {
    try {
      if (isStopped()) {
        return;
      }

      // The loop runs over a copy-on-write snapshot, so removing while iterating is allowed, and
      // every entry with this exact Pingable instance is removed.
      for (PingableSubject ps : mySubjects) {
        if (ps.getPingable() == subject) {
          mySubjects.remove(ps);
        }
      }
    } catch (Exception | LinkageError e) {
      logger.error("error doing unping", e);
    }
  }

  @Override
  protected void startComponent() throws Exception {
    checkThread();
  }

  @Override
  protected void stopComponent() {
    // Wakes the pinger out of its wait so the loop re-checks isStopped without waiting out the
    // interval.
    synchronized (myLock) {
      myLock.notify();
    }
    logger.info("stopping " + this);
    mySubjects.clear();
    Thread thread = myThread;
    if (thread != null && thread.isAlive()) {
      try {
        // Waits up to 200 ms; if the thread is still alive, the interrupt makes its wait throw
        // InterruptedException, which runPinger logs at debug level.
        thread.join(200);
      } catch (Exception e) {
      }
      if (thread.isAlive())
        thread.interrupt();
    }
  }

  private void checkThread() {
    if (!isStopped() && !mySubjects.isEmpty()) {
      if (!myThreadStarted.compareAndSet(false, true)) {
        return; // avoid starting a new pinger thread if there is another one running
      }
      Thread thread = new Thread(this::runPinger);
      String name = toString() + " #" + myThreadGeneration.incrementAndGet();
      logger.info("starting " + name);
      thread.setPriority(Thread.NORM_PRIORITY - 1);
      thread.setDaemon(true);
      thread.setName(name);
      myThread = thread;
      thread.start();
    }
  }

  private void runPinger() {
    try {
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      pingCycle();
    } catch (ThreadDeath e) {
      throw e;
    } catch (InterruptedException e) {
      logger.debug(this + " was interrupted");
    } catch (Throwable e) {
      logger.error("problem in " + this, e);
    } finally {
      try {
        // The flag must be cleared before checkThread; while it is still true, a subject added
        // during shutdown of this thread would never get a new thread.
        myThreadStarted.set(false);
        myThread = null;
        checkThread();
      } catch (Throwable e) {
        logger.error("problem finalizing " + this, e);
      }
    }
  }

  private void pingCycle() throws InterruptedException {
    // Zero means the list was not empty on the last pass; otherwise it holds the time emptiness
    // was first seen, e.g. empty at t and still empty at t plus 2 minutes ends the loop.
    long emptyTime = 0L;
    while (!isStopped()) {
      long now = System.nanoTime();
      for (PingableSubject subject : mySubjects) {
        boolean ok = subject.pingSafely(now);
        if (!ok) mySubjects.remove(subject);
      }
      if (mySubjects.isEmpty()) {
        if (emptyTime == 0) emptyTime = now;
        else if (now - emptyTime >= IDLE_THREAD_MAX_WAIT_NANO_TIME) {
          logger.info(this + " exiting by idle timeout");
          return;
        }
      } else
        emptyTime = 0;

      synchronized (myLock) {
        myLock.wait(WAIT_TIME);
      }
    }
  }

  private static class PingableSubject {
    private final Pingable myPingable;
    private final long myPeriod; // nano time
    private volatile long myLastPingTime; // nano time

    private PingableSubject(Pingable pingable, long period) {
      if (pingable == null) {
        throw new NullPointerException();
      }
      // The period is in milliseconds, so 1000 is stored as 1,000,000,000 ns; anything below 500
      // is rejected.
      if (period < 500) {
        throw new IllegalArgumentException("cannot ping faster than once in 500ms");
      }
      myPingable = pingable;
      myPeriod = TimeUnit.MILLISECONDS.toNanos(period);
      // The first ping comes one full period after registration, not immediately.
      myLastPingTime = System.nanoTime();
    }

    public Pingable getPingable() {
      return myPingable;
    }

    public boolean pingSafely(long now) {
      // Comparing nanoTime differences keeps this correct across counter wrap; with a 1000 ms
      // period, a check 0.9 s after the last ping just returns true.
      if (now - myLastPingTime < myPeriod) {
        return true;
      }
      myLastPingTime = now;
      try {
        return myPingable.ping(now);
      } catch (Exception | LinkageError e) {
        logger.warn("error when pinging " + myPingable, e);
        return false;
      }
    }
  }
}
