/*
 * Builds the list of maintenance tasks from a map of string parameters, and converts those
 * parameters to and from the maintenance form. convertParams normalises flags and day counts.
 * createTasks runs it on the stored map, then adds one task for each flag that reads "true",
 * turning each day count into a cutoff time when the task is made. Every task except the
 * synchronizer clean-up is wrapped by task(), which checks the shared myStopped flag, so
 * setStopped keeps any wrapped task that has not yet begun from doing its work.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.effector.EffectorProcessIO;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.process.ProcessHandleManagerInternals;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.sync.AOBasedSyncAuditLog;
import com.almworks.jira.structure.sync.CleanupSynchronizersTask;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueManager;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

/**
 * Makes the tasks of a maintenance run from its parameters. The parameters name the tasks to run
 * ("true"/"false") and, for the clean-ups, how many days of data to keep.
 */
class TaskManager {
  /**
   * BACKUP_HISTORY is read only when BACKUP is on, and each *_DAYS key is read only when its
   * matching CLEANUP_* flag is on.
   */
  static final String BACKUP = "backup";
  static final String BACKUP_HISTORY = "backupHistory";
  static final String CLEANUP_AUDIT_LOG = "cleanupAuditLog";
  static final String AUDIT_LOG_DAYS = "auditLogDays";
  static final String CLEANUP_PERSPECTIVES = "cleanupPerspectives";
  static final String PERSPECTIVE_DAYS = "perspectiveDays";
  static final String CLEANUP_PROCESSES = "cleanupProcesses";
  static final String PROCESS_DAYS = "processDays";
  static final String CLEANUP_HISTORY = "cleanupHistory";
  static final String HISTORY_DAYS = "historyDays";

  /**
   * These are the only keys convertParams turns into "true" or "false", and so the only flags
   * createTasks can see as on.
   */
  private static final List<String> FLAGS = Arrays.asList(BACKUP, BACKUP_HISTORY, CleanupSynchronizersTask.KEY,
    CLEANUP_AUDIT_LOG, CLEANUP_PERSPECTIVES, CLEANUP_PROCESSES, CLEANUP_HISTORY);
  /**
   * Default day count for each retention key, used when the parameter is missing or blank; e.g. a
   * blank auditLogDays becomes "30".
   */
  private static final Map<String, Integer> DAYS = new LinkedHashMap<>();

  static {
    DAYS.put(AUDIT_LOG_DAYS, 30);
    DAYS.put(PERSPECTIVE_DAYS, 90);
    DAYS.put(PROCESS_DAYS, 7);
    DAYS.put(HISTORY_DAYS, 365);
  }

  private final JiraHome myJiraHome;
  private final StructureBackupManager myBackupManager;
  private final StructureManager myStructureManager;
  private final StructureSyncManager mySyncManager;
  private final SyncAuditLog mySyncAuditLog;
  private final PerspectiveManager myPerspectiveManager;
  private final HistoryRecorder myHistoryRecorder;
  private final ProcessHandleManagerInternals myHandleManagerInternals;
  /**
   * Volatile so a write by setStopped on one thread is seen by the thread that starts the wrapped
   * tasks.
   */
  private volatile boolean myStopped;

  TaskManager(JiraHome jiraHome, StructureBackupManager backupManager, StructureFavoriteManager favoriteManager,
    StructureManager structureManager, StructurePluginHelper helper, StructureViewManager viewManager,
    StructureSyncManager syncManager, SyncAuditLog syncAuditLog, IssueManager issueManager,
    PerspectiveManager perspectiveManager, HistoryService historyService, HistoryRecorder historyRecorder,
    StructurePropertyService structurePropertyService, ForestService forestService, EffectorProcessIO effectorProcessIO,
    ProcessHandleManagerInternals handleManagerInternals, ItemTracker itemTracker)
  {
    myJiraHome = jiraHome;
    myBackupManager = backupManager;
    myStructureManager = structureManager;
    mySyncManager = syncManager;
    mySyncAuditLog = syncAuditLog;
    myPerspectiveManager = perspectiveManager;
    myHistoryRecorder = historyRecorder;
    myHandleManagerInternals = handleManagerInternals;
  }

  /**
   * Tasks that have not started yet do nothing once the manager is stopped.
   */
  void setStopped() {
    myStopped = true;
  }

  /**
   * Converts between the fields of the maintenance form and the stored parameters. Flags become
   * "true"/"false"; day counts must be whole numbers of at least 1, a missing one takes its default.
   * The maps may be the same.
   *
   * @param fromForm true to read form fields, false to make form fields from stored parameters
   * @return false if a day count is not valid
   */
  static boolean convertParams(@NotNull Map<String, String> from, @NotNull Map<String, String> to, boolean fromForm) {
    // Results go to a separate map and are copied at the end. When from and to are the same map,
    // every read therefore sees the old values, and on a bad day count to is left untouched.
    Map<String, String> result = new HashMap<>();
    for (String flag : FLAGS) {
      String value = from.get(flag);
      // Only "true" counts as on, plus "on" when reading the form; e.g. a stored "on" becomes
      // "false", and a missing flag becomes "false".
      result.put(flag, String.valueOf("true".equals(value) || (fromForm && "on".equals(value))));
    }
    for (Map.Entry<String, Integer> e : DAYS.entrySet()) {
      String value = from.get(e.getKey());
      // A missing or blank value takes the default. e.g. auditLogDays of "  " becomes "30", " 45 "
      // becomes "45", and "0" makes the method return false.
      if (value == null || value.trim().isEmpty()) {
        result.put(e.getKey(), String.valueOf(e.getValue()));
      } else {
        Integer days = StructureMaintenanceManager.getInteger(value.trim(), 1, Integer.MAX_VALUE);
        if (days == null) return false;
        result.put(e.getKey(), String.valueOf(days));
      }
    }
    to.putAll(result);
    return true;
  }

  @NotNull
  List<StructureMaintenanceTask> createTasks(@NotNull Map<String, String> storedParams) {
    // Stored values are normalised into a fresh map. If a day count is invalid, convertParams
    // returns false without filling it, no flag reads "true" and the list comes back empty.
    Map<String, String> params = new HashMap<>();
    convertParams(storedParams, params, false);
    List<StructureMaintenanceTask> tasks = new ArrayList<>();
    if (isOn(params, BACKUP)) {
      boolean history = isOn(params, BACKUP_HISTORY);
      // The history flag is read now and captured; the directory and the timestamped file name are
      // worked out only when the task runs.
      tasks.add(task("backup", () -> {
        File dir = new File(myJiraHome.getExportDirectory(), "structure");
        // If the directory neither exists nor can be made, the task logs a warning and returns
        // false instead of trying the backup.
        if (!dir.isDirectory() && !dir.mkdirs()) {
          StructureMaintenanceTask.logger.warn("cannot create backup directory " + dir);
          return false;
        }
        // The file name carries the current local time to the second.
        String name = "structure-maintenance-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        myBackupManager.backup().setFile(new File(dir, name)).setUseZip(true).setBackupHistory(history).backup();
        return true;
      }));
    }
    if (isOn(params, CleanupSynchronizersTask.KEY)) {
      // Added directly rather than through task(), so the stop flag is not checked for this one.
      tasks.add(new CleanupSynchronizersTask(mySyncManager, myStructureManager));
    }
    // The flag takes effect only when the audit log is the AO-based one, because removeOldRecords
    // is called on that class; otherwise no task is added.
    if (isOn(params, CLEANUP_AUDIT_LOG) && mySyncAuditLog instanceof AOBasedSyncAuditLog) {
      // The cutoff is fixed when the task is created, not when it runs; e.g. 30 days gives now
      // minus 2,592,000,000 ms.
      long before = daysAgo(params, AUDIT_LOG_DAYS);
      tasks.add(task("cleanup synchronizer audit log", () -> {
        ((AOBasedSyncAuditLog) mySyncAuditLog).removeOldRecords(before);
        return true;
      }));
    }
    if (isOn(params, CLEANUP_PERSPECTIVES)) {
      long before = daysAgo(params, PERSPECTIVE_DAYS);
      tasks.add(task("cleanup perspectives", () -> {
        myPerspectiveManager.deleteUnusedPerspectives(before);
        return true;
      }));
    }
    if (isOn(params, CLEANUP_PROCESSES)) {
      long before = daysAgo(params, PROCESS_DAYS);
      tasks.add(task("cleanup processes", () -> {
        myHandleManagerInternals.deleteBefore(before, Collections.emptyList());
        return true;
      }));
    }
    if (isOn(params, CLEANUP_HISTORY)) {
      long before = daysAgo(params, HISTORY_DAYS);
      tasks.add(task("cleanup structure history", () -> {
        myHistoryRecorder.deleteEntriesBefore(before);
        return true;
      }));
    }
    return tasks;
  }

  private static boolean isOn(Map<String, String> params, String key) {
    return "true".equals(params.get(key));
  }

  private static long daysAgo(Map<String, String> params, String key) {
    // The day count has already passed convertParams as a whole number of at least 1, so parseLong
    // succeeds; e.g. 7 days is 604,800,000 ms before now.
    return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Long.parseLong(params.get(key)));
  }

  /**
   * Wraps a task so it returns false without running once setStopped has been called, and names it
   * through toString, e.g. "cleanup perspectives task".
   */
  private StructureMaintenanceTask task(String name, StructureMaintenanceTask task) {
    return new StructureMaintenanceTask() {
      public boolean run() throws Exception {
        if (myStopped) return false;
        return task.run();
      }

      @Override
      public String toString() {
        return name + " task";
      }
    };
  }
}
