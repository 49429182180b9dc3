/*
 * Registers a job under a unique key with the scheduled job manager of a running host and triggers
 * a scheduled pass. It waits for the job to run once, then checks that a second pass does not run
 * it again, since shouldRun now sees a recorded last run time. The job is removed in finally, so
 * it does not stay registered after a failure.
 */
package com.almworks.jira.structure.job;

import com.almworks.jira.structure.api.job.ScheduledJob;
import host.RunningHost;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScheduledJobManagerImplTest {
  @Test
  public void runsDueJobAndRecordsItsRun() throws Exception {
    ScheduledJobManagerImpl manager = RunningHost.component(ScheduledJobManagerImpl.class);
    // Copy-on-write because run may be called on a thread other than the test's, which only polls
    // the list.
    List<Long> runs = new CopyOnWriteArrayList<>();
    // nanoTime gives a key no earlier registration used.
    String key = "test.job." + System.nanoTime();
    manager.addJob(key, new ScheduledJob() {
      public boolean shouldRun(long lastRunTime) {
        // Due only while the last run time is 0, so at most once.
        return lastRunTime == 0;
      }

      public void run() {
        runs.add(System.currentTimeMillis());
      }
    });
    try {
      manager.doScheduledJob();
      // Polls up to 50 times at 100 ms, about 5 s, until the job has run and getJobId returns 0.
      for (int i = 0; i < 50 && (runs.isEmpty() || manager.getJobId(key) != 0); i++) Thread.sleep(100);
      assertEquals(1, runs.size());
      assertTrue(manager.getLastRunTime(key) > 0);
      // once run, the job is not due any more
      manager.doScheduledJob();
      // A fixed wait, so that a run started by the second pass would have time to appear in the
      // count.
      Thread.sleep(300);
      assertEquals(1, runs.size());
    } finally {
      manager.removeJob(key);
    }
  }
}
