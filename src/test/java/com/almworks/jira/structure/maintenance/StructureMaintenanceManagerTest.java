/*
 * Checks the maintenance manager inside a running host in three ways: a run-once call that stops
 * at the licence check, the tasks built from a parameter map and run directly, and scheduling from
 * a daily time or a crontab string. The tasks test installs a synchronizer on a new structure and
 * then deletes the structure. After the tasks run, the synchronizer must be gone and one more
 * backup file must be in the export directory. The count helper measures the backups before and
 * after the run. The scheduling test first shows that malformed settings are refused, then reads
 * back the next run time after each accepted setting.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.jira.structure.sync.SyncInstanceData;
import com.atlassian.jira.config.util.JiraHome;
import host.RunningHost;
import org.junit.Test;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StructureMaintenanceManagerTest {
  @Test
  public void maintenanceWaitsForLicence() {
    StructureMaintenanceManager manager = RunningHost.component(StructureMaintenanceManager.class);
    // A one-element array lets the lambda passed to asUser store the result, because a lambda
    // cannot assign a local variable; -1 stays there if the lambda never ran.
    long[] process = {-1};
    RunningHost.asUser("admin", () -> {
      try {
        // runOnce throws checked exceptions that the lambda cannot rethrow, so they are wrapped in
        // an unchecked exception and still fail the test.
        process[0] = manager.runOnce();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Without a licence the run yields 0 instead of a process number, and the manager reports that
    // no scheduled run is due.
    assertEquals(0, process[0]);
    assertFalse(manager.shouldRunScheduled());
  }

  /** The tasks as the run behind the licence check makes and runs them. */
  @Test
  public void tasksBackUpAndDropSynchronizersOfDeletedStructures() throws Exception {
    AOBasedSyncManager syncManager = RunningHost.component(AOBasedSyncManager.class);
    long id = RunningHost.createStructure("admin");
    // The synchronizer is installed on the new structure and only its instance id is kept, so it
    // can be searched for among all definitions after the cleanup.
    long sync = syncManager.installSynchronizer(SyncInstanceData.createInstalled(0, id, "com.almworks.jira.structure:sync-filter",
      "admin", null, false)).instanceId;
    RunningHost.asUser("admin", () -> {
      try {
        RunningHost.component(StructureManager.class).deleteStructure(id);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    File dir = new File(RunningHost.component(JiraHome.class).getExportDirectory(), "structure");
    // The backups are counted before the tasks run, because the directory may already hold files
    // from earlier runs; the check below compares against this number, not against zero.
    int backups = count(dir);
    Map<String, String> params = new HashMap<>();
    params.put("cleanupSynchronizers", "true");
    params.put("backup", "true");
    // The tasks come straight from TaskManager, so the licence check that stopped runOnce in the
    // first test is not in the way; each task must report success.
    for (StructureMaintenanceTask task : RunningHost.host().create(TaskManager.class).createTasks(params)) assertTrue(task.run());
    assertFalse(syncManager.loadAllDefinitions().stream().anyMatch(d -> d.instanceId == sync));
    assertEquals(backups + 1, count(dir));
  }

  /** The next scheduled run from a daily time, or from a crontab schedule when that is on; malformed forms are refused. */
  @Test
  public void schedulesNextRunFromDailyTimeOrCrontab() throws Exception {
    StructureMaintenanceManager manager = RunningHost.component(StructureMaintenanceManager.class);
    // Hour 24 is outside 0 to 23 and "yes" is not a boolean; both cases return false instead of
    // throwing.
    assertFalse(manager.applyScheduledParams(Map.of("scheduled", "true", "scheduledHour", "24", "scheduledMinute", "0")));
    assertFalse(manager.applyScheduledParams(Map.of("scheduled", "yes")));
    // A crontab string with four fields, or with a missing space, must throw
    // InvalidParamException; fail(schedule) names the form that got through.
    for (String schedule : new String[] {"0 3 * *", "0 3* * *"}) {
      try {
        manager.applyScheduledParams(Map.of("scheduled", "true", "crontabEnabled", "true", "crontabSchedule", schedule));
        fail(schedule);
      } catch (InvalidParamException expected) {
      }
    }
    long now = System.currentTimeMillis();
    // Adding 23 modulo 24 gives the hour before the current one and wraps at midnight: at 0:10 it
    // gives 23. At 14:10 it gives 13, so 13:30 lies 40 minutes in the past and the next run is
    // 23h20m away. At 14:50 it is 22h40m away, which is why the check below uses 22 hours.
    int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24;
    assertTrue(manager.applyScheduledParams(Map.of("scheduled", "true", "scheduledHour", String.valueOf(hour), "scheduledMinute", "30")));
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(manager.getNextScheduledRunTime());
    // the time of an hour ago is next due in about a day
    assertEquals(hour + ":30", next.get(Calendar.HOUR_OF_DAY) + ":" + next.get(Calendar.MINUTE));
    assertTrue(next.getTimeInMillis() > now + TimeUnit.HOURS.toMillis(22));
    // With the crontab on, "15 4 * * 0" (Sunday at 4:15) decides the time, and the daily 5:00
    // given alongside it is ignored.
    assertTrue(manager.applyScheduledParams(Map.of("scheduled", "true", "crontabEnabled", "true", "crontabSchedule", "15 4 * * 0",
      "scheduledHour", "5", "scheduledMinute", "0")));
    next.setTimeInMillis(manager.getNextScheduledRunTime());
    // Calendar numbers Sunday as 1, while the crontab field calls it 0.
    assertEquals("1 4:15", next.get(Calendar.DAY_OF_WEEK) + " " + next.get(Calendar.HOUR_OF_DAY) + ":" + next.get(Calendar.MINUTE));
    assertTrue(next.getTimeInMillis() - now <= TimeUnit.DAYS.toMillis(7));
  }

  private static int count(File dir) {
    // Backup files are recognized by their name prefix; list returns null when the directory does
    // not exist, and that case counts as 0.
    String[] names = dir.list((d, name) -> name.startsWith("structure-maintenance-"));
    return names == null ? 0 : names.length;
  }
}
