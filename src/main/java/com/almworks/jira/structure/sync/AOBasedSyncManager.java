/*
 * Stores sync instances through SyncInstanceIO and runs their synchronizers from one job scheduled
 * at a fixed period, and from extra one-off jobs started by resyncOnce. Host changes and structure
 * history entries are only recorded into the events manager when they occur; runCycle later drains
 * them together with the queued resync requests under one lock, runs the resyncs first, then gives
 * each enabled autosync instance the changes it did not make itself. Each run records which
 * instance is running and compares the forest version before and after, and the productive marks
 * and the cycle guard then decide whether an instance is skipped as part of a loop.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.process.ProcessFeedback;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.*;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.event.StructureIssueListener;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.*;

/**
 * Keeps the synchronizers installed on structures (through {@link SyncInstanceIO}) and runs them:
 * a periodic job drains the changes of the host and of the structures, runs each instance with
 * automatic synchronization on whose structure or data may have changed, and runs the requested
 * full resyncs. Instances that keep triggering each other are reported and, unless turned off,
 * stopped. Parameters are stored as the synchronizer serializes them, Base64-encoded.
 */
public class AOBasedSyncManager extends LifecycleAwareComponent implements StructureSyncManager, IssueListener {
  public static final Logger log = LoggerFactory.getLogger(AOBasedSyncManager.class);
  /**
   * The default of 5000 can be overridden by a dark feature; the value is used as both the first
   * delay and the period of the job.
   */
  private static final long AUTOSYNC_PERIOD = DarkFeatures.getLong("structure.sync.autosyncPeriod", 5000);

  private final SyncInstanceIO myIO;
  private final SyncEventsManager myEventsManager;
  private final PluginAccessor myPluginAccessor;
  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final StructureJobManager myJobManager;
  private final StructureIssueListener myIssueListener;
  private final HistoryRecorder myHistoryRecorder;
  private final ProcessHandleManager myProcessManager;
  private final SyncCycleMails myCycleMails;
  private final SyncCycleGuard myCycleGuard = new SyncCycleGuard();
  /** Instances whose last run changed their structure; the guard hears of it before their next run. */
  private final LongOpenHashSet myProductive = new LongOpenHashSet();
  /**
   * Orders the pending autosync instances at the start of each round's autosync pass.
   */
  private final SynchronizersOrdering myOrdering = new SynchronizersOrdering();
  /**
   * Besides keeping rounds apart, this lock guards myProductive and myCycleGuard, which are
   * touched only from code reached inside runCycle.
   */
  private final Object myCycleLock = new Object();
  /**
   * Stays 0 until startComponent schedules the job; stopComponent cancels only a positive id.
   */
  private long myJobId;

  public AOBasedSyncManager(SyncInstanceIO io, SyncEventsManager eventsManager, PluginAccessor pluginAccessor,
    StructureManager structureManager, ForestService forestService, RowManager rowManager, StructureJobManager jobManager,
    StructureIssueListener issueListener, HistoryRecorder historyRecorder, ProcessHandleManager processManager,
    SyncCycleMails cycleMails)
  {
    myIO = io;
    myEventsManager = eventsManager;
    myPluginAccessor = pluginAccessor;
    myStructureManager = structureManager;
    myForestService = forestService;
    myRowManager = rowManager;
    myJobManager = jobManager;
    myIssueListener = issueListener;
    myHistoryRecorder = historyRecorder;
    myProcessManager = processManager;
    myCycleMails = cycleMails;
  }

  @Override
  protected void startComponent() throws Exception {
    // Host issue changes arrive through onIssueChanged and structure history entries go straight
    // to the events manager; both are only queued here and handled in the next round.
    myIssueListener.addSublistener(this);
    myHistoryRecorder.addListener(myEventsManager::recordStructureEvent);
    myJobId = myJobManager.schedule(AUTOSYNC_PERIOD, AUTOSYNC_PERIOD, new SystemStructureJob() {
      @Override
      protected void doJob() {
        runCycle();
      }
    });
  }

  @Override
  protected void stopComponent() {
    myIssueListener.removeSublistener(this);
    if (myJobId > 0) myJobManager.cancel(myJobId);
  }

  @Override
  public void onIssueChanged(@NotNull JiraChangeEvent event) {
    // Only queued; no synchronizer runs on the listener's thread.
    myEventsManager.recordJiraEvent(event);
  }

  // ---- instances

  @NotNull
  public List<SyncInstanceData> loadAllDefinitions() {
    return myIO.getAll();
  }

  /**
   * Stores a new sync instance as given; an instance id of 0 gets a new id.
   */
  @NotNull
  public SyncInstanceData installSynchronizer(@NotNull SyncInstanceData data) {
    return myIO.create(data);
  }

  @NotNull
  @Override
  public List<SyncInstance> getInstalledSynchronizersForStructure(@Nullable Long structureId) {
    List<SyncInstance> r = new ArrayList<>();
    for (SyncInstanceData data : myIO.getAll()) {
      // A null structure id lists instances of all structures; instances on structures that fail
      // the VIEW access check are left out in both cases.
      if (structureId != null && data.structureId != structureId) continue;
      if (!myStructureManager.isAccessible(data.structureId, PermissionLevel.VIEW)) continue;
      r.add(createInstance(data));
    }
    return r;
  }

  @Override
  public boolean isAutosyncEnabled(long syncInstanceId) {
    try {
      // An instance that cannot be read counts as not enabled.
      return myIO.get(syncInstanceId).autosyncEnabled;
    } catch (StructureSynchronizerException e) {
      return false;
    }
  }

  @Override
  public void disableSynchronizers(@Nullable Long structureId) {
    for (SyncInstanceData data : myIO.getAll()) {
      // A null structure id disables every instance; only the stored flag changes, the instance
      // itself is kept.
      if (structureId == null || data.structureId == structureId) myIO.updateEnabled(data.instanceId, false);
    }
  }

  @Override
  public void uninstallSynchronizer(long syncInstanceId) {
    SyncInstanceData data = myIO.delete(syncInstanceId);
    log.info("uninstalled synchronizer " + (data == null ? syncInstanceId : data));
  }

  @Override
  public void resyncOnce(@NotNull StructureSynchronizer synchronizer, @Nullable Object parameters, @Nullable Long structureId,
    @Nullable ApplicationUser user, @Nullable Long processId) throws StructureSynchronizerException
  {
    // The EDIT check is made before anything is queued; a null structure id is refused the same
    // way, and the user is only named in the message.
    if (structureId == null || !myStructureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
      throw new StructureSynchronizerException("structure " + structureId + " cannot be changed by " + user);
    }
    String userKey = JiraUsers.getKeyFor(user);
    // The resync later runs as this user, so a call without a user key is refused.
    if (userKey == null) throw new StructureSynchronizerException("no user to synchronize as");
    // The request carries instance id 0 and the parameters encoded now; run treats id 0 as having
    // no running instance id.
    myEventsManager.recordResyncRequest(SyncInstanceData.createResync(0, structureId, synchronizer.getDescriptor().getCompleteKey(),
      userKey, encodeParameters(synchronizer, parameters), processId));
    try {
      // Starts a round at once instead of waiting for the period; if that job cannot be started,
      // the request stays queued and the periodic job picks it up.
      myJobManager.execute(new SystemStructureJob() {
        @Override
        protected void doJob() {
          runCycle();
        }
      });
    } catch (StructureJobException e) {
      log.warn("cannot start the resync at once, it waits for the next cycle", e);
    }
  }

  @Nullable
  private StructureSynchronizer getSynchronizer(String moduleKey) {
    // May give null; sync and resync then log a warning and skip the instance.
    return Util.getModuleSafe(StructureSynchronizer.class, myPluginAccessor.getPluginModule(moduleKey));
  }

  @NotNull
  private DataBasedSyncInstance createInstance(SyncInstanceData data) {
    StructureSynchronizer synchronizer = getSynchronizer(data.moduleKey);
    Object params = null;
    // Parameters that fail to decode or restore are logged and left null, so the instance is still
    // built and listed.
    if (synchronizer != null && data.parameters != null) {
      try {
        params = synchronizer.restoreParameters(Base64.decodeBase64(data.parameters));
      } catch (StructureSynchronizerException | RuntimeException e) {
        log.warn("cannot read the parameters of " + data, e);
      }
    }
    return new DataBasedSyncInstance(data, synchronizer, params);
  }

  @Nullable
  private static String encodeParameters(StructureSynchronizer synchronizer, @Nullable Object parameters) throws StructureSynchronizerException {
    // A null result from the synchronizer is stored as null rather than as encoded text.
    byte[] bytes = synchronizer.storeParameters(parameters);
    return bytes == null ? null : Base64.encodeBase64String(bytes);
  }

  // ---- running

  /**
   * One round: the requested resyncs, then the automatic syncs that the changes since the last
   * round call for. Rounds do not overlap.
   */
  void runCycle() {
    synchronized (myCycleLock) {
      // The drain fills these: resync requests keyed by instance id, one-time resyncs, host and
      // structure events, and for instances just enabled the structure version up to which their
      // events are ignored.
      LongObjHppcOpenHashMap<SyncInstanceData> resyncs = new LongObjHppcOpenHashMap<>();
      List<SyncInstanceData> oneTimeResyncs = new ArrayList<>();
      List<SyncEvent.Jira> jiraEvents = new ArrayList<>();
      List<SyncEvent.Structure> structureEvents = new ArrayList<>();
      LongIntHppcOpenHashMap enabledAutosyncs = new LongIntHppcOpenHashMap();
      myEventsManager.drainEvents(resyncs, oneTimeResyncs, jiraEvents, structureEvents, enabledAutosyncs);
      // One-time resyncs run before resyncs of stored instances, and every resync runs before any
      // autosync.
      for (SyncInstanceData data : oneTimeResyncs) resync(data);
      for (SyncInstanceData data : resyncs.values()) resync(data);
      // With no recorded changes the round ends here, after its resyncs, without reaching
      // handleCycles.
      if (jiraEvents.isEmpty() && structureEvents.isEmpty()) return;
      List<DataBasedSyncInstance> pending = new ArrayList<>();
      for (SyncInstanceData data : myIO.getAll()) {
        // Instances resynced in this round are not autosynced in the same round.
        if (data.autosyncEnabled && !resyncs.containsKey(data.instanceId)) pending.add(createInstance(data));
      }
      myOrdering.sortPendingSynchronizers(pending);
      for (DataBasedSyncInstance instance : pending) {
        List<SyncEvent.Structure> own = new ArrayList<>();
        for (SyncEvent.Structure event : structureEvents) {
          // Structure events whose entry is not a HistoryRecorder.Entry pass both filters and
          // reach every instance. Entries of another structure are dropped, and for an instance
          // whose autosync was just enabled, entries at or below the recorded version are dropped,
          // e.g. a recorded 12 drops versions up to 12 and keeps 13.
          if (event.getHistoryEntry() instanceof HistoryRecorder.Entry) {
            HistoryRecorder.Entry entry = (HistoryRecorder.Entry) event.getHistoryEntry();
            if (entry.getStructureId() != instance.getStructureId()) continue;
            if (enabledAutosyncs.containsKey(instance.getId()) && entry.getVersion() <= enabledAutosyncs.get(instance.getId())) continue;
          }
          // Events caused by this instance's own runs are never given back to it, so its own
          // changes do not start it again.
          if (!Objects.equals(event.getSyncInstanceId(), instance.getId())) own.add(event);
        }
        List<SyncEvent.Jira> jira = new ArrayList<>();
        for (SyncEvent.Jira event : jiraEvents) {
          if (!Objects.equals(event.getSyncInstanceId(), instance.getId())) jira.add(event);
        }
        // Nothing left after filtering means no run for this instance.
        if (own.isEmpty() && jira.isEmpty()) continue;
        List<SyncEvent> causes = new ArrayList<>(jira);
        causes.addAll(own);
        // The productive mark from the instance's previous run is consumed here and passed to the
        // guard before it judges this run's causes.
        if (myProductive.exclude(instance.getId())) myCycleGuard.prevRunWasProductive(instance.getId());
        // When the guard sees a loop and stopping is on, the instance is skipped this round; with
        // stopping off it still runs and the loop is only reported afterwards.
        if (myCycleGuard.detectCycle(instance.getId(), causes) && myCycleGuard.isStopEnabled()) continue;
        // Host events go to every pending instance that did not cause them; only structure events
        // are filtered by structure.
        sync(instance, new EventBasedIncrementalSyncData(myRowManager, jira, own));
      }
      handleCycles();
    }
  }

  private void sync(DataBasedSyncInstance instance, IncrementalSyncData data) {
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer == null) {
      log.warn(instance + ": synchronizer is not available");
      return;
    }
    run(instance, (source) -> synchronizer.sync(instance, data, source));
  }

  private void resync(SyncInstanceData data) {
    DataBasedSyncInstance instance = createInstance(data);
    // Feedback is set to RUNNING before and FINISHED in finally, so the process ends as finished
    // even when the synchronizer is missing or its run fails.
    ProcessFeedback feedback = data.processId == null ? null : myProcessManager.getFeedback(data.processId);
    if (feedback != null) feedback.setStatus(ProcessStatus.RUNNING);
    try {
      StructureSynchronizer synchronizer = instance.getSynchronizer();
      if (synchronizer == null) {
        log.warn(instance + ": synchronizer is not available");
      } else {
        run(instance, (source) -> synchronizer.resync(instance, source));
      }
    } finally {
      if (feedback != null) feedback.setStatus(ProcessStatus.FINISHED);
    }
  }

  private interface SyncRun {
    void run(ForestSource source) throws StructureSynchronizerException;
  }

  /**
   * Runs the synchronizer as the instance's user, with the changes it makes marked as its own.
   */
  private void run(DataBasedSyncInstance instance, SyncRun syncRun) {
    // The instance runs only if its stored user still exists.
    ApplicationUser user = JiraUsers.byKey(instance.getUserKey());
    if (user == null) {
      log.warn(instance + ": user " + instance.getUserKey() + " does not exist, synchronizer does not run");
      return;
    }
    // Cleared in finally so a later run on the same thread does not inherit this id.
    RunningSyncInstanceId.set(instance.getId() == 0 ? null : instance.getId());
    try {
      // The forest source is taken inside the sudo block, so the synchronizer reads and writes
      // with the instance user's rights.
      StructureAuth.sudo(user, false, () -> {
        ForestSource source = myForestService.getForestSource(ForestSpec.structure(instance.getStructureId()));
        DataVersion before = source.getCurrentVersion();
        syncRun.run(source);
        // Any change of the forest version marks the instance productive; the mark is consumed in
        // a later round by runCycle.
        if (!before.equals(source.getCurrentVersion())) myProductive.include(instance.getId());
        return null;
      });
    } catch (Exception e) {
      // A failure is logged and does not stop the round; the remaining instances still run.
      log.warn(instance + " failed", e);
    } finally {
      RunningSyncInstanceId.set(null);
    }
  }

  /**
   * Reports the cycles found in the round; with stopping on, the autosync of both instances is turned off.
   */
  private void handleCycles() {
    // Each row holds one pair of instance ids found looping.
    LongParallelList cycles = myCycleGuard.drainDetectedCycles();
    for (int i = 0; i < cycles.size(); i++) {
      long id1 = cycles.get(i, 0);
      long id2 = cycles.get(i, 1);
      boolean stop = myCycleGuard.isStopEnabled();
      log.warn("synchronizers " + id1 + " and " + id2 + " trigger each other" + (stop ? ", stopping them" : ""));
      try {
        // Both instances are loaded before anything is disabled; if either cannot be read, neither
        // is disabled nor mailed and only a warning is logged.
        SyncInstance instance1 = createInstance(myIO.get(id1));
        SyncInstance instance2 = createInstance(myIO.get(id2));
        if (stop) {
          myIO.updateEnabled(id1, false);
          myIO.updateEnabled(id2, false);
        }
        // The structures are read inside StructureAuth.sudo, and the mails get the stop flag and
        // the guard's limit on autosyncs.
        StructureAuth.sudo(() -> {
          Structure structure1 = myStructureManager.getStructure(instance1.getStructureId(), null);
          Structure structure2 = myStructureManager.getStructure(instance2.getStructureId(), null);
          myCycleMails.sendMails(instance1, instance2, structure1, structure2, stop, myCycleGuard.getMaxAutosyncs());
          return null;
        });
      } catch (StructureSynchronizerException | StructureException e) {
        log.warn("cannot report the cycle of " + id1 + " and " + id2, e);
      }
    }
  }
}
