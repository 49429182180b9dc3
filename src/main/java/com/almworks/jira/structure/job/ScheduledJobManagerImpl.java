/*
 * Runs registered jobs periodically, each keyed by a property key. On start, one system job is
 * scheduled that calls doScheduledJob at a fixed interval. Each pass asks every registered
 * JobWrapper whether its job should run. The wrapper takes a cluster lock for its key, checks
 * again and submits itself to the job manager. Last run times are kept in the property service
 * under "sjm." plus the key, so every node reading that store sees the same value.
 */
package com.almworks.jira.structure.job;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.lifecycle.Starter;
import com.almworks.structure.commons.platform.Locker;
import com.almworks.structure.commons.platform.StructureLockingException;
import com.almworks.structure.commons.platform.SyncToolsFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>{@link ScheduledJobManager} implementation. It starts background job when starting, and it checks scheduled
 * jobs when this job is being run.
 * </p>
 */
public class ScheduledJobManagerImpl extends LifecycleAwareComponent implements ScheduledJobManager {
  private static final Logger logger = LoggerFactory.getLogger(ScheduledJobManagerImpl.class);

  /**
   * 60 * 1000 ms is one minute; the dark feature read in the starter can override it.
   */
  private static final long DEFAULT_CHECK_INTERVAL = 60 * 1000;

  private final StructureJobManager myJobManager;
  private final PropertyService myPropertyService;
  private final Locker<String> myJobLocker;
  private final StructurePluginHelper myHelper;

  /**
   * Written by the starter thread and read by stopComponent, hence volatile; it stays 0 until
   * scheduling succeeds.
   */
  private volatile long myScheduledJobId;

  private final Starter myStarter = new Starter("ScheduledJobManager") {
    protected void doStart() {
      if (isStopped()) return;
      try {
        long checkInterval = DarkFeatures.getLong("almworks.scheduledJobs.dev.checkInterval", DEFAULT_CHECK_INTERVAL);
        // The same value is used as the initial delay and as the period, so the first check runs
        // one interval after start.
        myScheduledJobId = myJobManager.schedule(checkInterval, checkInterval, new SystemStructureJob() {
          protected void doJob() throws Exception {
            doScheduledJob();
          }
        });
      } catch (StructureJobException e) {
        logger.error("could not start the scheduled job", e);
      }
    }
  };

  /**
   * Keyed by property key; a second addJob for a key replaces the first wrapper. Iteration must
   * hold the map's own monitor, as stopComponent and doScheduledJob do.
   */
  private final Map<String, JobWrapper> myWrappers = Collections.synchronizedMap(new HashMap<>());
  
  public ScheduledJobManagerImpl(StructureJobManager jobManager, PropertyService propertyService, SyncToolsFactory syncToolsFactory,
                                 StructurePluginHelper helper) {
    myPropertyService = propertyService;
    myJobManager = jobManager;
    myHelper = helper;
    // Locks here are taken per property key in maybeExecute, so the same job is not started twice
    // at once under this locker.
    myJobLocker = syncToolsFactory.getLocker("sjm", 10);
  }

  /**
   * Each public call that goes through check() also asks the starter to start, so the periodic job
   * is scheduled on first use.
   */
  @Override
  protected void check() {
    super.check();
    myStarter.start();
  }

  protected void startComponent() {
    myStarter.start();
  }

  protected void stopComponent() {
    // Every running wrapper is cancelled before the map is emptied; the main periodic job is
    // cancelled after that.
    synchronized (myWrappers) {
      for (JobWrapper jw : myWrappers.values())
        jw.cancelIfRunning();

      myWrappers.clear();
    }

    myJobManager.cancel(myScheduledJobId);
  }

  @Override
  public void addJob(String propertyKey, ScheduledJob job) {
    check();
    JobWrapper jw = new JobWrapper(propertyKey, job);
    // A replaced wrapper is only logged, not cancelled, so a run it already started goes on.
    JobWrapper expunged = myWrappers.put(propertyKey, jw);
    if (expunged != null) {
      logger.warn(this + ": job " + job + " expunged job " + expunged.getJob() + " for key " + propertyKey);
    }
  }

  /**
   * Unknown keys are ignored; forceExecute still skips a wrapper whose job is running or
   * cancelled.
   */
  public void forceRun(String propertyKey) {
    JobWrapper jw = myWrappers.get(propertyKey);
    if (jw != null) {
      jw.forceExecute();
    }
  }

  /**
   * With clearCache the cached entry is invalidated first, so the read reflects the stored value;
   * a missing or unparsable value becomes 0.
   */
  private long readLastRunTime(String propertyKey, boolean clearCache) {
    String storageKey = getStorageKey(propertyKey);
    if (clearCache) {
      myPropertyService.invalidate(storageKey);
    }
    return StructureUtil.lv(myPropertyService.getString(storageKey, null), 0L);
  }

  private void writeLastRunTime(String propertyKey, Long time) {
    // A null time removes the stored value, so the next read returns 0.
    myPropertyService.set(getStorageKey(propertyKey), time == null ? null : String.valueOf(time));
  }

  @NotNull
  private String getStorageKey(String propertyKey) {
    // For example, the key "reindex" is stored as "sjm.reindex".
    return "sjm." + propertyKey;
  }

  /**
   * The whole pass is skipped while Structure is locked. Wrappers are copied under the map
   * monitor, so the loop runs without holding it while addJob and removeJob go on.
   */
  void doScheduledJob() {
    if (myHelper.isStructureLocked())
      return;
    
    List<JobWrapper> jws;
    synchronized (myWrappers) {
      jws = new ArrayList<>(myWrappers.values());
    }
    for (JobWrapper jw : jws) {
      if (isStopped()) return;
      
      jw.maybeExecute();
    }
  }

  @Override
  public void removeJob(String propertyKey) {
    // After stop, the map has already been cleared, so removal is a no-op.
    if (isStopped()) return;

    JobWrapper jw = myWrappers.remove(propertyKey);
    if (jw != null) {
      jw.cancelIfRunning();
    }
  }

  public boolean isJobScheduled(String propertyKey) {
    check();
    return myWrappers.containsKey(propertyKey);
  }

  public long getJobId(String propertyKey) {
    check();
    JobWrapper jw = myWrappers.get(propertyKey);
    // 0 means that either no wrapper exists or the wrapper's job is idle.
    return jw == null ? 0 : jw.getJobId();
  }

  @Override
  public long getLastRunTime(String propertyKey) {
    check();
    return readLastRunTime(propertyKey, false);
  }

  /**
   * The wrapper is itself the job handed to the job manager. myJobId is 0 when idle, positive
   * while a run submitted by it is in progress, and -1 after cancellation. Since maybeExecute runs
   * only at 0, a cancelled wrapper never runs again.
   */
  private class JobWrapper extends SystemStructureJob {
    private final String myPropertyKey;
    private final ScheduledJob myJob;
    private long myJobId;
    /**
     * Makes only the first shouldRun failure a warning; later ones are logged at debug level.
     */
    private boolean myCheckFailureReported;

    public JobWrapper(String propertyKey, ScheduledJob job) {
      myPropertyKey = propertyKey;
      myJob = job;
    }

    public ScheduledJob getJob() {
      return myJob;
    }

    public synchronized long getJobId() {
      return myJobId;
    }

    public synchronized void cancelIfRunning() {
      if (myJobId > 0) {
        try {
          myJobManager.cancel(myJobId);
        } catch (Exception e) {
          logger.warn("Error cancelling job " + myJobId, e);
        }
      }
      // Set even when nothing was running, which disables this wrapper for good.
      myJobId = -1;
    }

    public synchronized void forceExecute() {
      // Clearing the stored time makes shouldRun see 0 as the last run time.
      writeLastRunTime(myPropertyKey, null);
      maybeExecute();
    }

    public synchronized void maybeExecute() {
      if (myJobId != 0)
        return;

      long lastRunTime = readLastRunTime(myPropertyKey, false);

      // A cheap check without the cross-node lock; the check is repeated under the lock with a
      // fresh read, since another holder may have run the job in between.
      if (!shouldRunSafe(lastRunTime))
        return;

      try {
        myJobLocker.withLock(myPropertyKey, -1, new SimpleCallable<Object>() {
          @Override
          public Object call() throws RuntimeException {
            // re-check under the lock with a fresh last run time
            long lastRunTime = readLastRunTime(myPropertyKey, true);
            if (shouldRunSafe(lastRunTime)) {
              reset();
              execute();
            }
            return null;
          }
        });
      } catch (StructureLockingException e) {
        // A failed lock only skips this round; the next periodic pass tries again.
        if (logger.isDebugEnabled())
          logger.debug("cannot lock " + myPropertyKey, e);
      }
    }

    /**
     * Catches LinkageError as well as exceptions, so a job whose classes failed to load is treated
     * as not due instead of breaking the loop over all wrappers.
     */
    private boolean shouldRunSafe(long lastRunTime) {
      assert Thread.holdsLock(this);
      try {
        return myJob.shouldRun(lastRunTime);
      } catch (Exception | LinkageError e) {
        if (!myCheckFailureReported) {
          logger.warn("Call to shouldRun() failed for job " + myJob, e);
          myCheckFailureReported = true;
        } else {
          logger.debug("Call to shouldRun() failed for job " + myJob, e);
        }
        return false;
      }
    }

    private void execute() {
      assert Thread.holdsLock(this);
      // The time is taken before submission and stored only when submission succeeds. If execute
      // throws, myJobId stays 0 and the next pass retries.
      long now = System.currentTimeMillis();
      long jobId;
      try {
        // Runs in the "system" pool, which SingleThreadJobManager sizes to one thread.
        jobId = myJobManager.execute(this, "system");
      } catch (StructureJobException e) {
        logger.warn("Failed to execute job " + myJob, e);
        return;
      }

      myJobId = jobId;

      writeLastRunTime(myPropertyKey, now);
    }

    /**
     * On finish, the id is reset to 0 only when it is positive, so a wrapper cancelled to -1 while
     * running stays disabled.
     */
    protected void doJob() throws Exception {
      try {
        myJob.run();
      } finally {
        synchronized (this) {
          if (myJobId > 0)
            myJobId = 0;
        }
      }
    }
  }
}
