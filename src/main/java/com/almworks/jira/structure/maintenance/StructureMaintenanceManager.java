/*
 * Runs maintenance tasks either on a schedule or once on demand, keeping settings, the next run
 * time and the last result in the property service. Startup registers a scheduled job whose poll
 * asks shouldRunScheduled, which compares now with a stored next run time derived from a daily
 * hour:minute or a crontab expression. When due, the stored time is advanced first and doMaintain
 * then runs the tasks built by TaskManager. doMaintain runs as superuser under a cluster-wide lock
 * and records the current process id and the success flag. The form methods validate input and
 * merge parameters into JSON stored per mode, scheduled or manual.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.effector.EffectorProcessIO;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.process.ProcessHandleManagerInternals;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.lifecycle.Starter;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronSequenceGenerator;

/**
 * startComponent registers the scheduled job through the Starter, and stopComponent marks the task
 * manager stopped and then removes that job.
 */
public class StructureMaintenanceManager extends LifecycleAwareComponent {
  static final Logger logger = LoggerFactory.getLogger(StructureMaintenanceManager.class);

  /**
   * Property keys, all under "maintenance.", assigned in the static block below.
   */
  private static final String SCHEDULED_ENABLED;
  private static final String SCHEDULED_TIME;
  private static final String SCHEDULED_CRONTAB_ENABLED;
  private static final String SCHEDULED_CRONTAB_SCHEDULE;
  private static final String SCHEDULED_PARAMETERS;
  /**
   * Holds epoch milliseconds of the next scheduled run, with 0 or absent meaning not yet computed.
   */
  public static final String SCHEDULED_NEXT_RUN_TIME;
  private static final String SCHEDULED_NEXT_RUN_TIME_TZ;
  private static final String SCHEDULED_MAINTENANCE_JOB_ID;

  private static final String MANUAL_PARAMETERS;
  private static final String MANUAL_LAST_RUN_TIME;

  private static final String CURRENT_PROCESS_ID;
  private static final String LAST_RUN_SUCCESSFUL;
  private static final Pattern ILLEGAL_FIELD_REGEXP;

  static {
    String storagePrefix = "maintenance.";
    String scheduledPrefix = storagePrefix + "scheduled.";
    String manualPrefix = storagePrefix + "manual.";

    SCHEDULED_ENABLED = scheduledPrefix + "enabled";
    SCHEDULED_TIME = scheduledPrefix + "time";
    SCHEDULED_CRONTAB_ENABLED = scheduledPrefix + "crontab.enabled";
    SCHEDULED_CRONTAB_SCHEDULE = scheduledPrefix + "crontab.schedule";
    SCHEDULED_PARAMETERS = scheduledPrefix + "parameters";

    MANUAL_PARAMETERS = manualPrefix + "parameters";
    MANUAL_LAST_RUN_TIME = manualPrefix + "lastRunTime";

    SCHEDULED_NEXT_RUN_TIME = scheduledPrefix + "nextRunTime";
    SCHEDULED_NEXT_RUN_TIME_TZ = scheduledPrefix + "nextRunTime.tz";
    SCHEDULED_MAINTENANCE_JOB_ID = scheduledPrefix + "job";
    LAST_RUN_SUCCESSFUL = storagePrefix + "successful";
    CURRENT_PROCESS_ID = scheduledPrefix + "currentProcessId";
    // '?' and '*' are illegal unless preceded by whitespace (or start of input)
    // and followed by ',', '/', whitespace or end of input
    ILLEGAL_FIELD_REGEXP = Pattern.compile("([^\\s][\\?\\*])|([\\?\\*][^,/\\s])");
  }

  private final StructureJobManager myJobManager;
  private final ScheduledJobManager myScheduledJobManager;
  private final StructureLicenseManager myLicenseManager;
  private final ClusterLockService myClusterLockService;
  private final PropertyService myPropertyService;
  private final ProcessHandleManager myHandlerManager;
  /**
   * doStart does nothing once the component is stopped, so a late start after shutdown registers
   * no job.
   */
  private final Starter myStarter = new Starter("MaintenanceManager") {
    protected void doStart() {
      if (isStopped()) return;
      addScheduledJob();
    }
  };

  final static String SCHEDULED = "scheduled";
  final static String SCHEDULED_HOUR = "scheduledHour";
  final static String SCHEDULED_MINUTE = "scheduledMinute";
  final static String CRONTAB_ENABLED = "crontabEnabled";
  final static String CRONTAB_SCHEDULE = "crontabSchedule";
  final static String DEFAULT_CRONTAB_SCHEDULE = "0 3 * * *"; // every day at 3 am
  /**
   * Used whenever the stored daily time is missing or its hour part is invalid; the minute then
   * falls back to 0 separately.
   */
  final static int DEFAULT_SCHEDULED_HOUR = 3;   // 3am

  private final TaskManager myTaskManager;
  /**
   * Every reading of "now" in this class goes through this object, so the clock and time zone come
   * from one place.
   */
  private final TimeEnv myTimeEnv = new TimeEnv();

  public StructureMaintenanceManager(JiraHome jiraHome, ScheduledJobManager scheduledJobManager,
    StructureJobManager jobManager, StructureBackupManager structureBackupManager,
    StructureFavoriteManager favoriteManager,
    StructureManager structureManager, StructurePluginHelper structureHelper, StructureViewManager viewManager,
    StructureSyncManager syncManager, SyncAuditLog syncAuditLog, IssueManager issueManager,
    StructureLicenseManager licenseManager, PerspectiveManager perspectiveManager,
    ClusterLockService clusterLockService, PropertyService propertyService,
    ProcessHandleManager handlerManager,
    HistoryService historyService,
    HistoryRecorder historyRecorder, StructurePropertyService structurePropertyService,
    ForestService forestService,
    EffectorProcessIO effectorProcessIO,
    ProcessHandleManagerInternals handlerManagerInternals, ItemTracker itemTracker)
  {
    myJobManager = jobManager;
    myScheduledJobManager = scheduledJobManager;
    myLicenseManager = licenseManager;
    myClusterLockService = clusterLockService;
    myPropertyService = propertyService;
    myHandlerManager = handlerManager;
    // The task dependencies go only to TaskManager; this class keeps just what it needs for
    // scheduling, locking and properties.
    myTaskManager = new TaskManager(jiraHome, structureBackupManager, favoriteManager, structureManager, structureHelper,
      viewManager, syncManager, syncAuditLog, issueManager, perspectiveManager, historyService, historyRecorder,
      structurePropertyService, forestService, effectorProcessIO, handlerManagerInternals, itemTracker);
  }

  protected void startComponent() throws Exception {
    myStarter.start();
  }

  /**
   * A null map gives "{}"; an entry that fails to serialize is logged and left out, and the rest
   * are kept.
   */
  private String mapToJson(Map<String, String> map) {
    JSONObject obj = new JSONObject();
    if (map == null) return obj.toString();
    for (Map.Entry<String, String> entry : map.entrySet())
      try {
        obj.put(entry.getKey(), entry.getValue());
      } catch (JSONException e) {
        logger.warn("Error serializing map to JSON", e);
      }
    return obj.toString();
  }

  /**
   * Null or empty input gives an empty map, as does JSON that cannot be parsed; entries whose
   * value comes back null are skipped.
   */
  private Map<String, String> jsonToMap(String json) {
    Map<String, String> map = new HashMap<String, String>();
    if (json == null || json.isEmpty()) return map;
    try {
      JSONObject obj = new JSONObject(json);
      @SuppressWarnings("unchecked")
      Iterator<String> keys = obj.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String value = obj.optString(key, null);
        if (value != null)
          map.put(key, value);
      }
    } catch (JSONException e) {
      logger.warn("Error deserializing map from JSON", e);
    }
    return map;
  }

  protected void stopComponent() {
    // The task manager is marked stopped before the job is removed.
    myTaskManager.setStopped();
    removeScheduledJob();
  }

  private static Integer getFormInteger(Map<String, String> formParams, String key, int min, int max) {
    String formValue = formParams.get(key);
    return getInteger(formValue, min, max);
  }

  /**
   * Integer.parseInt throws NumberFormatException for null as well, so missing, non-numeric and
   * out-of-range input all give null; e.g. "24" with max 23 gives null.
   */
  static Integer getInteger(String formValue, int min, int max) {
    int value;
    try {
      value = Integer.parseInt(formValue);
    } catch (NumberFormatException e) {
      return null;
    }
    if (value < min || max < value) return null;
    else return value;
  }

  /**
   * Three states: "true" gives true, missing or "false" gives false, and any other text such as
   * "yes" gives null, which callers treat as invalid.
   */
  private static Boolean getFormBoolean(Map<String, String> formParams, String key) {
    final String rawValue = formParams.get(key);
    if ("true".equals(rawValue)) {
      return true;
    } else if (rawValue == null || "false".equals(rawValue)) {
      return false;
    } else {
      return null;
    }
  }

  private Map<String, String> readParameters(boolean manual) {
    String json = myPropertyService.getString(manual ? MANUAL_PARAMETERS : SCHEDULED_PARAMETERS, null);
    return jsonToMap(json);
  }

  /**
   * Scheduling counts as enabled until something explicitly stores false.
   */
  public boolean isScheduled() {
    return myPropertyService.getBoolean(SCHEDULED_ENABLED, true);
  }

  private void addScheduledJob() {
    myScheduledJobManager.addJob(SCHEDULED_MAINTENANCE_JOB_ID, new ScheduledJob() {
      @Override
      public boolean shouldRun(long lastRunTime) {
        return shouldRunScheduled();
      }

      @Override
      public void run() {
        runScheduled();
      }
    });
  }

  /**
   * The cheap checks come first; getNextScheduledRunTime may compute and store a next run time
   * when none is stored yet.
   */
  boolean shouldRunScheduled() {
    if (isStopped()) return false;
    if (!myLicenseManager.isLicensed()) return false;
    if (!isScheduled()) return false;
    Calendar nowCalendar = myTimeEnv.getNow();
    long now = nowCalendar.getTimeInMillis();
    long nextRunTime = getNextScheduledRunTime(nowCalendar);
    return nextRunTime <= now;
  }

  private void runScheduled() {
    // Advancing before running means later polls see a future time while this run is still in
    // progress.
    advanceToNextRunTime();
    doMaintain(myHandlerManager.createNew(StructureAuth.getUser(), null), false, null);
  }

  /**
   * @return time, at which the following scheduled maintenance will take place
   */
  long advanceToNextRunTime() {
    Calendar nextRunTime = calcNextRunTime();
    long runTime = nextRunTime.getTimeInMillis();
    String timezone = nextRunTime.getTimeZone().getID();
    logger.warn("next structure maintenance will run at " + (new Date(runTime)) + " (" + (runTime / 1000) + "@" + timezone + ")");
    // The time zone is stored with the instant so maybeApplyNewTz can re-interpret the wall-clock
    // time if the server zone changes.
    myPropertyService.set(SCHEDULED_NEXT_RUN_TIME, runTime);
    myPropertyService.set(SCHEDULED_NEXT_RUN_TIME_TZ, timezone);
    return runTime;
  }

  private long getNextScheduledRunTime(@NotNull Calendar nowCalendar) {
    long nextRun = myPropertyService.getLong(SCHEDULED_NEXT_RUN_TIME, 0);
    // A stored value of 0 or less means nothing has been computed, so one is computed and
    // persisted here.
    if (nextRun > 0) {
      nextRun = maybeApplyNewTz(nextRun, nowCalendar);
    } else {
      nextRun = advanceToNextRunTime();
    }
    return nextRun;
  }

  /**
   * Keeps the stored wall-clock time when the zone differs: fields are computed in the saved zone,
   * then the time is recomputed in the current one. E.g. 03:00 Europe/Berlin (02:00 UTC in winter)
   * becomes 03:00 UTC, an hour later. The result is not written back.
   */
  private long maybeApplyNewTz(long nextRun, @NotNull Calendar nowCalendar) {
    String savedTzId = myPropertyService.getString(SCHEDULED_NEXT_RUN_TIME_TZ, null);
    TimeZone currentTz = nowCalendar.getTimeZone();
    if (savedTzId != null && !savedTzId.equals(currentTz.getID())) {
      TimeZone savedTz = TimeZone.getTimeZone(savedTzId);
      Calendar cal = Calendar.getInstance(savedTz);
      cal.setTimeInMillis(nextRun);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      cal.setTimeZone(currentTz);
      nextRun = cal.getTimeInMillis();
    }
    return nextRun;
  }

  @NotNull
  private Calendar calcNextRunTime() {
    TimeEnv t = myTimeEnv;
    Calendar nextRunCal = t.getNow();
    if (isCrontabEnabled()) {
      String schedule = myPropertyService.getString(SCHEDULED_CRONTAB_SCHEDULE, DEFAULT_CRONTAB_SCHEDULE);
      nextRunCal.setTime(nextCrontabDate(schedule, nextRunCal));
    } else {
      int[] hm = getScheduledHourAndMinute();
      long now = nextRunCal.getTimeInMillis();
      setHourAndMinute(nextRunCal, hm[0], hm[1]);
      nextRunCal.set(Calendar.SECOND, 0);
      nextRunCal.set(Calendar.MILLISECOND, 0);
      // if time at destination is earlier than now, schedule for tomorrow
      if (nextRunCal.getTimeInMillis() <= now) {
        nextRunCal.add(Calendar.DAY_OF_MONTH, 1);
        // Hour and minute are applied again after adding the day so the result lands on the
        // configured wall-clock time.
        setHourAndMinute(nextRunCal, hm[0], hm[1]);
      }
    }
    return nextRunCal;
  }

  /**
   * Prepends schedule with zero seconds and evaluates date with CronSequenceGenerator.
   *
   * @param schedule in crontab format "minute hour month-day month day-of-week".
   * @param now      calendar used to determine timezone of crontab schedule.
   * @return next date in schedule following {@code now}.
   */
  private Date nextCrontabDate(@NotNull String schedule, @NotNull Calendar now) {
    // An unparseable expression makes the generator throw IllegalArgumentException, and
    // applyScheduledParams relies on this as its validation step.
    CronSequenceGenerator generator = new CronSequenceGenerator("0 " + schedule, now.getTimeZone());
    return generator.next(now.getTime());
  }

  /**
   * If the requested hour does not exist that day, such as in a daylight-saving gap, the lenient
   * calendar moves it forward; the minute is then set to 0, so 02:30 becomes 03:00 rather than
   * 03:30.
   */
  private static void setHourAndMinute(Calendar nextRun, int scheduledHour, int scheduledMinute) {
    nextRun.set(Calendar.HOUR_OF_DAY, scheduledHour);
    if (nextRun.get(Calendar.HOUR_OF_DAY) > scheduledHour) {
      // if scheduleHour was advanced, set scheduleMinute to zero
      nextRun.set(Calendar.MINUTE, 0);
    } else {
      nextRun.set(Calendar.MINUTE, scheduledMinute);
    }
  }

  private int[] getScheduledHourAndMinute() {
    return decodeHourAndMinute(myPropertyService.getString(SCHEDULED_TIME, null));
  }

  public int getScheduledHour() {
    return getScheduledHourAndMinute()[0];
  }

  public int getScheduledMinute() {
    return getScheduledHourAndMinute()[1];
  }

  public boolean isCrontabEnabled() {
    return myPropertyService.getBoolean(SCHEDULED_CRONTAB_ENABLED, false);
  }

  public String getCrontabSchedule() {
    return myPropertyService.getString(SCHEDULED_CRONTAB_SCHEDULE, DEFAULT_CRONTAB_SCHEDULE);
  }

  /**
   * Expects "H:M", where each part is parsed on its own; e.g. "25:30" gives {3, 30} because only
   * the hour falls back to its default, and null or "7" gives {3, 0}.
   */
  private static int[] decodeHourAndMinute(@Nullable String encodedHourAndMinute) {
    int[] r = new int[]{0, 0};
    Integer hour = null, minute = null;
    if (encodedHourAndMinute != null) {
      String[] parts = encodedHourAndMinute.split(":");
      if (parts.length == 2) {
        hour = getInteger(parts[0], 0, 23);
        minute = getInteger(parts[1], 0, 59);
      }
    }
    r[0] = hour == null ? DEFAULT_SCHEDULED_HOUR : hour;
    r[1] = minute == null ? 0 : minute;
    return r;
  }

  private void removeScheduledJob() {
    myScheduledJobManager.removeJob(SCHEDULED_MAINTENANCE_JOB_ID);
  }

  /**
   * The Boolean returned by the sudo block is discarded; outcomes reach callers only through the
   * stored success flag, the process handle and the log.
   */
  private void doMaintain(final ProcessHandle handle, final boolean manual, @Nullable final ApplicationUser user) {
    if (manual) logger.warn("maintenance started manually by {}", user != null ? user.getUsername() : "unknown user");
    else logger.warn("scheduled maintenance started");
    StructureAuth.sudo(new CallableE<Boolean, RuntimeException>() {
      @Override
      public Boolean call() {
        Map<String, String> params = readParameters(manual);
        boolean success = true;
        ClusterLock clusterLock = myClusterLockService.getLockForName("com.almworks.jira.structure.maintenance");
        // When another node holds the lock, this returns without running tasks or writing the
        // success flag.
        if (!clusterLock.tryLock()) {
          logger.warn("maintenance cannot be started, global lock unavailable -- probably it's running on another node");
          return false;
        }
        try {
          handle.setStatus(ProcessStatus.RUNNING);
          myPropertyService.set(CURRENT_PROCESS_ID, handle.getId());
          // Tasks come from the stored parameters of the chosen mode and run in the order given.
          for (StructureMaintenanceTask t : myTaskManager.createTasks(params)) {
            try {
              // Stopping the component or interrupting the thread ends the loop before the next
              // task, and the finally block still releases everything.
              if (isStopped()) {
                success = false;
                return false;
              }
              if (Thread.interrupted()) { // Note that this also resets interruption, just in case we find it
                success = false;
                logger.warn("maintenance job was interrupted");
                return false; // we've finished job that reports it has stopped -- OK
              }
              logger.info(t + ": started");
              // t.run() is evaluated first so a failed earlier task does not stop later ones from
              // running.
              success = t.run() && success;
              logger.info(t + ": finished");
            } catch (Exception | LinkageError e) {
              success = false;
              if (e instanceof InterruptedException) {
                logger.warn("maintenance job was interrupted");
                return false; // we've finished job that reports it has stopped -- OK
              } else
                logger.error(t + " finished with an exception", e);
            }
          }
        } finally {
          // Clearing the process id, finishing the handle and unlocking share one try, so an
          // exception in an earlier step skips the later ones and is only logged.
          try {
            myPropertyService.remove(CURRENT_PROCESS_ID);
            handle.setStatus(ProcessStatus.FINISHED);
            clusterLock.unlock();
          } catch (Exception e) {
            logger.warn("problem unlocking", e);
          }
          // Written after cleanup on every exit path once the lock was taken, including stop and
          // interruption, which leave it false.
          myPropertyService.set(LAST_RUN_SUCCESSFUL, success);
          String msg = "maintenance finished";
          if (success) msg += " successfully";
          else msg += ", but some tasks finished unsuccessfully. maintenance parameters were: " + mapToJson(params);
          logger.warn(msg);
        }
        return success;
      }
    });
  }

  public long getNextScheduledRunTime() {
    // This may persist a freshly computed next run time if none is stored.
    check();
    return getNextScheduledRunTime(myTimeEnv.getNow());
  }

  static class TimeEnv {
    public Calendar getNow() {
      return Calendar.getInstance();
    }
  }

  /**
   * Returns 0 when unlicensed or when the job manager returns a non-positive id, and the process
   * handle id otherwise. The manual run time is stored in either case and is taken before
   * submission.
   */
  public long runOnce() throws StructureJobException {
    check();
    if (!myLicenseManager.isLicensed()) return 0;
    final ApplicationUser currentUser = StructureAuth.getUser();
    final ProcessHandle handle = myHandlerManager.createNew(currentUser, null);
    final long now = myTimeEnv.getNow().getTimeInMillis();
    SystemStructureJob job = new SystemStructureJob() {
      protected void doJob() throws Exception {
        doMaintain(handle, true, currentUser);
      }
    };
    long jobId = myJobManager.execute(job);
    myPropertyService.set(MANUAL_LAST_RUN_TIME, now);
    return jobId > 0 ? handle.getId() : 0;
  }

  /**
   * Settings are written one by one as they pass, so a false return or exception partway leaves
   * earlier writes in place; for example, the crontab flag is stored before the schedule is
   * validated.
   */
  public boolean applyScheduledParams(Map<String, String> formParams) throws InvalidParamException {
    check();
    Boolean scheduled = getFormBoolean(formParams, SCHEDULED);
    if (scheduled == null) return false;
    if (!scheduled) {
      myPropertyService.set(SCHEDULED_ENABLED, false);
      logger.info("scheduled structure maintenance disabled");
    } else {
      // Anything other than "true", including invalid text, turns crontab mode off.
      boolean crontabEnabled = Boolean.TRUE.equals(getFormBoolean(formParams, CRONTAB_ENABLED));
      myPropertyService.set(SCHEDULED_CRONTAB_ENABLED, crontabEnabled);
      if (crontabEnabled) {
        String schedule = formParams.get(CRONTAB_SCHEDULE);
        try {
          if (schedule == null) {
            throw new InvalidParamException("Crontab schedule is not specified", "crontab");
          }
          // The generator check runs before the regex, and both its exceptions and the regex
          // rejection become InvalidParamException tagged "crontab".
          nextCrontabDate(schedule, myTimeEnv.getNow());
          if (ILLEGAL_FIELD_REGEXP.matcher(schedule).find()) {
            throw new InvalidParamException("Illegal crontab schedule: " + schedule, "crontab");
          }
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
          throw new InvalidParamException("Illegal crontab schedule: " + schedule, ex, "crontab");
        }
        logger.info("scheduling structure maintenance to run on crontab schedule " + schedule);
        myPropertyService.set(SCHEDULED_CRONTAB_SCHEDULE, schedule);
      } else {
        Integer hour = getFormInteger(formParams, SCHEDULED_HOUR, 0, 23);
        Integer minute = getFormInteger(formParams, SCHEDULED_MINUTE, 0, 59);
        if (hour == null || minute == null) return false;
        // Stored without zero padding, e.g. 3 and 5 give "3:5", which decodeHourAndMinute parses
        // back correctly.
        String hm = String.valueOf(hour) + ":" + String.valueOf(minute);
        logger.info("scheduling structure maintenance to run daily at " + hm);
        myPropertyService.set(SCHEDULED_TIME, hm);
      }
      Map<String, String> params = new HashMap<>();
      // A false result here returns before the next run time is recomputed and before scheduling
      // is enabled.
      if (!TaskManager.convertParams(formParams, params, true)) return false;
      // Recomputing at once makes a new time take effect now rather than after the previously
      // stored run time.
      advanceToNextRunTime();
      saveParams(SCHEDULED_PARAMETERS, params);
      myPropertyService.set(SCHEDULED_ENABLED, true);
      logger.info("scheduled structure maintenance enabled");
    }
    return true;
  }

  /**
   * Merges into the stored map, with new values winning; keys are never removed, so a key omitted
   * from the form keeps its old value.
   */
  private void saveParams(String key, Map<String, String> newParams) {
    String lp = myPropertyService.getString(key, null);
    Map<String, String> oldParams = jsonToMap(lp);
    oldParams.putAll(newParams);
    myPropertyService.set(key, mapToJson(oldParams));
  }

  /**
   * Only parameter conversion can fail here; nothing is stored when it does.
   */
  public boolean applyRunOnceParams(Map<String, String> formParams) {
    check();
    Map<String, String> values = new HashMap<String, String>();
    if (!TaskManager.convertParams(formParams, values, true)) return false;
    saveParams(MANUAL_PARAMETERS, values);
    return true;
  }

  public long getCurrentlyRunningProcess() {
    check();
    // 0 means no run currently holds the id, because doMaintain removes it on exit.
    return myPropertyService.getLong(CURRENT_PROCESS_ID, 0);
  }

  public Map<String, String> getFormParams(boolean manual) {
    check();
    Map<String, String> result = readParameters(manual);
    // Converts in place, with false selecting the direction from stored values to form values,
    // which is the reverse of the apply methods.
    TaskManager.convertParams(result, result, false);
    return result;
  }

  public long getLastScheduledRunTime() {
    check();
    return myScheduledJobManager.getLastRunTime(SCHEDULED_MAINTENANCE_JOB_ID);
  }

  public long getLastManualRunTime() {
    check();
    return myPropertyService.getLong(MANUAL_LAST_RUN_TIME, 0L);
  }

  public boolean isLastRunSuccessful() {
    check();
    // Reports true until a run has stored a result.
    return myPropertyService.getBoolean(LAST_RUN_SUCCESSFUL, true);
  }
}
