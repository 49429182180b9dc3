/*
 * Buffers synchronizer audit entries in memory and writes them in batches to an Active Objects
 * table from a periodic job, then reads them back as groups. recordActions queues an ActionGroup
 * stamped with the current time. The job scheduled in startComponent drains the queue and writes
 * each group as one header row with group id 0, plus one row per non-null action that points at
 * the header's generated ID. getActions filters rows by instance, structure and time, rebuilds the
 * groups through ActionCollector and sorts them newest first. The queue is shared between
 * recording callers and the job, and a write interval of zero or less disables both recording and
 * the job.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.LoggingUtils;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.SyncAuditRecordAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedSyncAuditLog extends LifecycleAwareComponent implements SyncAuditLog {
  private static final Logger log = LoggerFactory.getLogger(AOBasedSyncAuditLog.class);

  /**
   * Negates the ascending comparison so later timestamps come first; a group at 200 sorts before
   * one at 100.
   */
  private static final Comparator<ActionGroup> BY_TIMESTAMP_DESC = new Comparator<ActionGroup>() {
    @Override
    public int compare(ActionGroup o1, ActionGroup o2) {
      return -Long.compare(o1.getTimestamp(), o2.getTimestamp());
    }
  };

  /**
   * Cap on queued groups; beyond it the oldest queued groups are dropped when the next group is
   * recorded.
   */
  private static final int MAX_PENDING_RECORDS = 1000000;

  /**
   * Milliseconds used as both the initial delay and the period of the write job, 30 s by default;
   * a value of 0 or less makes recordActions ignore input and startComponent schedule nothing.
   */
  private final long myPendingRecordsWriteInterval = DarkFeatures.getLong("structure.sync.audit.pendingRecordsWriteInterval", TimeUnit.SECONDS.toMillis(30));
  private final AOHelper myActiveObjects;
  private final StructureJobManager myJobManager;

  /**
   * Unbounded queue shared by recording threads and the write job; its size is limited only by
   * ensurePendingActionGroupsBufferSize.
   */
  private final BlockingQueue<ActionGroup> myPendingActionGroups = new LinkedBlockingQueue<>();
  private final StructureJob myWritePendingActionsJob = new SystemStructureJob() {
    @Override
    protected void doJob() throws Exception {
      writePendingActionGroups();
    }
  };

  public AOBasedSyncAuditLog(AOHelper ao, StructureJobManager jobManager) {
    myActiveObjects = ao;
    myJobManager = jobManager;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  @Override
  protected void startComponent() {
    if (myPendingRecordsWriteInterval > 0) {
      try {
        // If scheduling fails, recordActions still queues groups, because it checks only the
        // interval.
        myJobManager.schedule(myPendingRecordsWriteInterval, myPendingRecordsWriteInterval, myWritePendingActionsJob);
      } catch (StructureJobException e) {
        log.warn("cannot start " + this + ": synchronizer audit log will not be updated");
      }
    } else {
      log.warn(this + " is disabled via system property");
    }
  }

  @Override
  public void recordActions(@NotNull SyncInstance syncInstance, @Nullable MapObject description, @Nullable List<MapObject> actions) {
    recordActions(syncInstance.getId(), syncInstance.getSynchronizerModuleKey(), syncInstance.getStructureId(), description, actions);
  }

  @Override
  public void recordActions(long syncInstanceId, @NotNull String syncModuleKey, long structureId, @Nullable MapObject description, @Nullable List<MapObject> actions) {
    if (myPendingRecordsWriteInterval <= 0) {
      log.info("Ignoring synchronizer actions: component disabled");
      return;
    }
    // Trimming happens before the add, so the queue can briefly hold one more than the cap: with
    // 1,000,005 queued, 5 of the oldest are polled and the add brings it to 1,000,001.
    ensurePendingActionGroupsBufferSize();
    // The time of recording, not of the later write, is what getActions filters on and
    // removeOldRecords compares against.
    long timestamp = System.currentTimeMillis();
    // Normalised so the writer can call getActions().isEmpty() without a null check.
    if (actions == null) {
      actions = Collections.emptyList();
    }
    myPendingActionGroups.add(new ActionGroup(syncInstanceId, syncModuleKey, structureId, timestamp, description, actions));
  }


  private void ensurePendingActionGroupsBufferSize() {
    int nExtraRecords = myPendingActionGroups.size() - MAX_PENDING_RECORDS;
    if (nExtraRecords > 0) {
      log.error("Dropping " + nExtraRecords + " audit records because there are too many pending records");
      // poll removes from the head, so the oldest groups go first; if the job drained the queue
      // meanwhile, poll just returns null.
      while (nExtraRecords-- > 0) {
        myPendingActionGroups.poll();
      }
    }
  }

  private void writePendingActionGroups() {
    // When the AO helper reports locked, nothing is drained, and the groups wait for the next
    // scheduled run.
    if (myPendingActionGroups.isEmpty() || myActiveObjects.isLocked()) {
      return;
    }
    List<ActionGroup> pendingGroups = new ArrayList<>();
    // Takes everything queued at this moment in one step; groups recorded afterwards are left for
    // the next run.
    myPendingActionGroups.drainTo(pendingGroups);
    // Read once per run so that every group in this batch is filtered the same way.
    boolean writeEmptyGroups = isWritingEmptyGroups();
    for (ActionGroup pendingGroup : pendingGroups) {
      if (!writeEmptyGroups && pendingGroup.getActions().isEmpty()) {
        continue; // do not store empty entries in DB by default
      }
      writeActionGroup(pendingGroup);
    }
  }

  private static boolean isWritingEmptyGroups() {
    return DarkFeatures.getBoolean("structure.sync.audit.writingEmptyGroups");
  }

  /**
   * Applies the same test as writePendingActionGroups, so a caller can tell whether a group with
   * these actions would reach the database; null and empty lists both count as having no actions.
   */
  @Override
  public boolean isActionGroupRecorded(@Nullable List<MapObject> actions) {
    boolean hasActions = actions != null && !actions.isEmpty();
    return hasActions || isWritingEmptyGroups();
  }

  private void writeActionGroup(ActionGroup actionGroup) {
    long syncInstanceId = actionGroup.getSyncInstanceId();
    // An empty module key is stored as null; on reading, the value goes through StructureUtil.nn.
    String moduleKey = StringUtils.isEmpty(actionGroup.getSyncModuleKey()) ? null : actionGroup.getSyncModuleKey();
    long structureId = actionGroup.getStructureId();
    long timestamp = actionGroup.getTimestamp();
    MapObject descriptionObject = actionGroup.getDescription();
    String descriptionString = (descriptionObject == null) ? null : descriptionObject.toString();
    // Header row: group id 0 marks it as a header, and its data is the description JSON or null.
    SyncAuditRecordAO record = myActiveObjects.create(SyncAuditRecordAO.class,
      new DBParam("C_SYNC_INSTANCE", syncInstanceId),
      new DBParam("C_SYNC_MODULE_KEY", moduleKey),
      new DBParam("C_STRUCTURE_ID", structureId),
      new DBParam("C_TIMESTAMP", timestamp),
      new DBParam("C_GROUP_ID", 0),
      new DBParam("C_DATA", descriptionString));
    // Action rows point to the header through its generated ID. They carry no module key.
    int groupId = record.getID();
    // Each action row repeats the header's instance, structure and timestamp, so the filters in
    // getActions and removeOldRecords select or delete headers and their actions together; null
    // actions get no row.
    for (MapObject action : actionGroup.getActions()) {
      if (action == null) {
        continue;
      }
      String actionString = action.toString();
      myActiveObjects.create(SyncAuditRecordAO.class,
        new DBParam("C_SYNC_INSTANCE", syncInstanceId),
        new DBParam("C_STRUCTURE_ID", structureId),
        new DBParam("C_TIMESTAMP", timestamp),
        new DBParam("C_GROUP_ID", groupId),
        new DBParam("C_DATA", actionString));
    }
  }

  @Override
  public List<ActionGroup> getActions(long syncInstanceId, long structureId, long timestampFrom, long timestampTo) {
    ImmutableList.Builder<AOHelper.Where> wheres = ImmutableList.builder();
    if (syncInstanceId > 0) {
      wheres.add(AOHelper.whereEq("C_SYNC_INSTANCE", syncInstanceId));
    }
    if (structureId > 0) {
      wheres.add(AOHelper.whereEq("C_STRUCTURE_ID", structureId));
    }
    if (timestampFrom > Long.MIN_VALUE) {
      wheres.add(AOHelper.whereGtEq("C_TIMESTAMP", timestampFrom));
    }
    if (timestampTo < Long.MAX_VALUE) {
      wheres.add(AOHelper.whereLtEq("C_TIMESTAMP", timestampTo));
    }
    ImmutableList<AOHelper.Where> wheresList = wheres.build();
    Query query = myActiveObjects.selectWhere(SyncAuditRecordAO.class, true, wheresList.toArray(new AOHelper.Where[wheresList.size()]));
    // The limit counts rows, not groups, so a header and its actions may be cut apart. Action rows
    // whose header was not read are collected but never reach the result.
    query.limit(getEntriesQueryLimit());
    ActionCollector actionCollector = new ActionCollector();
    myActiveObjects.stream(SyncAuditRecordAO.class, query, actionCollector);
    // Sorted after streaming; groups with equal timestamps keep the order in which they were
    // streamed, since Collections.sort is stable.
    Collections.sort(actionCollector.actionGroups, BY_TIMESTAMP_DESC);
    return actionCollector.actionGroups;
  }

  private int getEntriesQueryLimit() {
    return DarkFeatures.getInteger("structure.sync.audit.queryLimit", 10000);
  }

  public void removeOldRecords(long timestampTo) {
    // Strictly older only: rows stamped exactly timestampTo are kept.
    int deleted = myActiveObjects.delete(SyncAuditRecordAO.class, AOHelper.whereLt("C_TIMESTAMP", timestampTo));
    log.warn("Removed {} sync audit log records older than {}", deleted, timestampTo);
  }


  /**
   * Rebuilds groups from streamed rows. A header and its action rows share one list through
   * actionsByGroup, so actions read before or after their header end up in the same group.
   */
  private static class ActionCollector implements EntityStreamCallback<SyncAuditRecordAO, Integer> {
    final LongObjHppcOpenHashMap<List<MapObject>> actionsByGroup = new LongObjHppcOpenHashMap<List<MapObject>>();
    final List<ActionGroup> actionGroups = new ArrayList<ActionGroup>();

    public void onRowRead(SyncAuditRecordAO ao) {
      long id = ao.getID();
      long groupId = ao.getGroupId();
      // A header stores group id 0, so its own ID becomes the group key that its action rows
      // reference.
      if (groupId == 0) groupId = id;
      List<MapObject> actions = getActionsByGroup(groupId);
      if (id == groupId) {
        // If the description is null or unparseable, the group is still returned, with a null
        // description.
        MapObject description = mapObject(ao.getData());
        actionGroups.add(new ActionGroup(ao.getSyncInstance(), StructureUtil.nn(ao.getSyncModuleKey()),
          ao.getStructureId(), ao.getTimestamp(), description, actions));
      } else {
        MapObject action = mapObject(ao.getData());
        // Action rows with null or unparseable data are left out of the group.
        if (action != null) {
          actions.add(action);
        }
      }
    }

    @NotNull
    private List<MapObject> getActionsByGroup(long groupId) {
      List<MapObject> actions = actionsByGroup.get(groupId);
      if (actions == null) {
        actions = new ArrayList<MapObject>();
        actionsByGroup.put(groupId, actions);
      }
      return actions;
    }

    @Nullable
    private static MapObject mapObject(String json) {
      // Null data returns null without logging; only malformed JSON reaches the logging path.
      if (json == null) return null;
      try {
        return new MapObject(new JSONObject(json));
      } catch (JSONException e) {
        LoggingUtils.warnExceptionIfDebug(log, "broken DB record", e);
        return null;
      }
    }
  }
}
