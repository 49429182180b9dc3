/*
 * Runs jobs on fixed-size thread pools built from a map of configurations, and tracks each queued
 * or running job under an increasing id so that it can be cancelled. A one-off job is wrapped in a
 * FutureTask that drops its id from the job map when it finishes. A periodic job is timed by one
 * scheduler thread, which hands each run to a pool and blocks until that run ends. Every run goes
 * through run(), which runs the job as its user and logs failures. Stopping the component shuts
 * down the scheduler and all pools and forgets all ids; after that, submissions fail with
 * StructureJobException.
 */
package com.almworks.structure.commons.job;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.structure.commons.lifecycle.JiraThreadEnv;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.security.JiraAuthenticationContext;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs jobs in named thread pools, each job as its user. Jobs without a pool go to the first pool;
 * periodic jobs run one at a time in the "system" pool, if there is one.
 */
public class PooledStructureJobManager extends LifecycleAwareComponent implements StructureJobManager {
  private static final Logger logger = LoggerFactory.getLogger(PooledStructureJobManager.class);
  public static final String SYSTEM_POOL = "system";
  /**
   * Half the processors, but at least two: 8 processors give 4, and 2 or 3 give 2.
   */
  private static final int DEFAULT_MAX_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);

  /**
   * Holds the size of one pool and the name part used for its threads; the map key it is stored
   * under is the pool id given to execute.
   */
  public static class ThreadPoolConfiguration {
    final int myMaxThreads;
    final String myName;

    public ThreadPoolConfiguration(int maxThreads, String name) {
      myMaxThreads = maxThreads;
      myName = name;
    }
  }

  /**
   * @return the number of threads that the dark feature sets, or a default from the number of processors
   */
  public static int getMaxThreads(String featureKey) {
    // The outer max keeps at least one thread even when the feature is set to zero or a negative
    // number.
    return Math.max(1, DarkFeatures.getInteger(featureKey, DEFAULT_MAX_THREADS));
  }

  /**
   * The iteration order of the constructor's map decides which pool counts as first. The map is
   * filled only in the constructor and only read afterwards.
   */
  private final Map<String, ExecutorService> myPools = new LinkedHashMap<>();
  private final ScheduledExecutorService myScheduler;
  private final AtomicLong myLastJobId = new AtomicLong();
  /**
   * Holds the futures of one-off jobs that are queued or running, and of every scheduled job until
   * it is cancelled or the manager stops. It is concurrent because worker threads remove entries.
   */
  private final Map<Long, Future<?>> myJobs = new ConcurrentHashMap<>();

  public PooledStructureJobManager(Map<String, ThreadPoolConfiguration> pools, String threadNamePrefix,
    JiraAuthenticationContext authenticationContext)
  {
    pools.forEach((id, conf) -> {
      // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows past
      // myMaxThreads and extra jobs wait in the queue.
      ThreadPoolExecutor pool = new ThreadPoolExecutor(conf.myMaxThreads, conf.myMaxThreads, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(), threadFactory(threadNamePrefix + "-" + conf.myName));
      // Lets even core threads end after 60 idle seconds, so an idle pool holds no threads.
      pool.allowCoreThreadTimeOut(true);
      myPools.put(id, pool);
    });
    myScheduler = Executors.newSingleThreadScheduledExecutor(threadFactory(threadNamePrefix + "-Scheduler"));
  }

  private static ThreadFactory threadFactory(String name) {
    AtomicInteger count = new AtomicInteger();
    return r -> {
      // Threads are named prefix-name-1, prefix-name-2 and so on, counted per factory. Daemon
      // threads do not keep the JVM running.
      Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }

  @Override
  public long execute(@NotNull StructureJob job) throws StructureJobException {
    // Needs at least one pool: with an empty map, next() throws NoSuchElementException.
    return execute(job, myPools.keySet().iterator().next());
  }

  @Override
  public long execute(@NotNull StructureJob job, @NotNull String poolId) throws StructureJobException {
    ExecutorService pool = getPool(poolId);
    long id = myLastJobId.incrementAndGet();
    try {
      // The finally removes the id however the job ends, so the map keeps only jobs that are not
      // yet done.
      FutureTask<Void> task = new FutureTask<>(() -> {
        try {
          run(job);
        } finally {
          myJobs.remove(id);
        }
      }, null);
      // The task is registered before it is submitted, so its finally cannot run ahead of the put
      // and leave a stale entry.
      myJobs.put(id, task);
      pool.execute(task);
    } catch (RejectedExecutionException e) {
      myJobs.remove(id);
      // Pools reject work only after shutdownNow, so a rejection means the manager has been
      // stopped.
      throw new StructureJobException("job manager is stopped", e);
    }
    return id;
  }

  @Override
  public long schedule(long initialDelayMillis, long periodMillis, @NotNull StructureJob job) throws StructureJobException {
    // Falls back to the first pool when there is no system pool. getPool cannot fail in that case,
    // because the id comes from the map itself.
    ExecutorService pool = myPools.containsKey(SYSTEM_POOL) ? myPools.get(SYSTEM_POOL) : getPool(myPools.keySet().iterator().next());
    long id = myLastJobId.incrementAndGet();
    try {
      // the scheduler waits for each run, so that runs of a job never overlap
      myJobs.put(id, myScheduler.scheduleWithFixedDelay(() -> {
        try {
          // get() blocks the single scheduler thread, so the runs of all scheduled jobs queue
          // behind one another, and the next delay counts from the end of this run. Catching the
          // failures keeps scheduleWithFixedDelay from stopping later runs.
          pool.submit(() -> run(job)).get();
        } catch (InterruptedException e) {
          // Restores the interrupt flag, which is set when the job is cancelled or the manager
          // stops.
          Thread.currentThread().interrupt();
        } catch (ExecutionException | RejectedExecutionException e) {
          logger.warn("periodic job " + job + " failed", e);
        }
      }, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS));
    } catch (RejectedExecutionException e) {
      myJobs.remove(id);
      throw new StructureJobException("job manager is stopped", e);
    }
    return id;
  }

  @Override
  public void cancel(long jobId) {
    // Removing first makes a second cancel of the same id do nothing. cancel(true) interrupts a
    // running one-off job and stops the future runs of a scheduled job.
    Future<?> future = myJobs.remove(jobId);
    if (future != null) future.cancel(true);
  }

  @Override
  protected void stopComponent() {
    // The scheduler goes first so that it submits nothing more to the pools. shutdownNow
    // interrupts running jobs and drops queued ones.
    myScheduler.shutdownNow();
    myPools.values().forEach(ExecutorService::shutdownNow);
    myJobs.clear();
  }

  private ExecutorService getPool(String poolId) throws StructureJobException {
    ExecutorService pool = myPools.get(poolId);
    if (pool == null) throw new StructureJobException("no job pool " + poolId);
    return pool;
  }

  private static void run(StructureJob job) {
    // Created before the job and cleared in finally, so whatever it sets up is undone even when
    // the job fails.
    JiraThreadEnv env = new JiraThreadEnv();
    try {
      // The job runs as its user; the second argument is true exactly when the job has no user.
      StructureAuth.sudo(job.getUser(), job.getUser() == null, () -> {
        job.job();
        return null;
      });
    } catch (Exception | LinkageError e) {
      logger.warn("job " + job + " failed", e);
    } finally {
      env.clear();
    }
  }
}
