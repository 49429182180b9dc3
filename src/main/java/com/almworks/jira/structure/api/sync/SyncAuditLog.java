/*
 * Declares how groups of synchronizer actions, each with an optional description, are written and
 * then read back, filtered by instance, structure and time range. ActionGroup is the value object
 * a read returns for each group.
 */
package com.almworks.jira.structure.api.sync;

import com.almworks.jira.structure.api.util.MapObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Records what synchronizers did, in groups of actions.
 */
public interface SyncAuditLog {
  void recordActions(@NotNull SyncInstance syncInstance, @Nullable MapObject description, @Nullable List<MapObject> actions);

  void recordActions(long syncInstanceId, @NotNull String syncModuleKey, long structureId, @Nullable MapObject description, @Nullable List<MapObject> actions);

  /** @return true if a group with these actions would be kept in the log */
  boolean isActionGroupRecorded(@Nullable List<MapObject> actions);

  /**
   * A non-positive id or an extreme time leaves that filter off.
   * @return the recorded groups, newest first
   */
  List<ActionGroup> getActions(long syncInstanceId, long structureId, long timestampFrom, long timestampTo);

  /**
   * One recorded group of actions. Each field is set once in the constructor and only read
   * afterwards.
   */
  class ActionGroup {
    private final long mySyncInstanceId;
    private final String mySyncModuleKey;
    private final long myStructureId;
    private final long myTimestamp;
    /**
     * May be null; getDescription hands null back unchanged.
     */
    private final MapObject myDescription;
    private final List<MapObject> myActions;

    public ActionGroup(long syncInstanceId, String syncModuleKey, long structureId, long timestamp,
      @Nullable MapObject description, @Nullable List<MapObject> actions)
    {
      mySyncInstanceId = syncInstanceId;
      mySyncModuleKey = syncModuleKey;
      myStructureId = structureId;
      myTimestamp = timestamp;
      myDescription = description;
      // A null action list becomes an empty list, so getActions can promise a non-null result. A
      // non-null list is stored as given, not copied, so later changes the caller makes to it show
      // through here.
      myActions = actions == null ? Collections.emptyList() : actions;
    }

    public long getSyncInstanceId() {
      return mySyncInstanceId;
    }

    public String getSyncModuleKey() {
      return mySyncModuleKey;
    }

    public long getStructureId() {
      return myStructureId;
    }

    public long getTimestamp() {
      return myTimestamp;
    }

    @Nullable
    public MapObject getDescription() {
      return myDescription;
    }

    @NotNull
    public List<MapObject> getActions() {
      return myActions;
    }
  }
}
