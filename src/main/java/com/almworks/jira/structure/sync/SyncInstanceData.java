/*
 * Immutable value object for one sync instance. It is used both for installed synchronizers read
 * from the database and for scheduled resync requests, and the two factory methods pick the
 * matching flag combination.
 */
package com.almworks.jira.structure.sync;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class SyncInstanceData {
  public final long instanceId;
  public final long structureId;
  public final String moduleKey;
  public final String ownerKey;
  public final String parameters;
  @Nullable
  public final Long processId;
  public final boolean autosyncEnabled;
  public final boolean scheduledResync;

  /**
   * A blank module key or owner key is rejected with IllegalArgumentException, so any caller that
   * builds from stored rows must be ready for this to throw.
   */
  public SyncInstanceData(long instanceId, long structureId, String moduleKey, String ownerKey, String parameters,
    @Nullable Long processId, boolean autosyncEnabled, boolean scheduledResync)
  {
    if (StringUtils.isBlank(moduleKey)) throw new IllegalArgumentException("moduleKey = " + moduleKey);
    if (StringUtils.isBlank(ownerKey)) throw new IllegalArgumentException("ownerKey = " + ownerKey);
    // Blank parameters are normalized to null, so "" and "  " are both stored as null and
    // consumers only need a null check.
    if (StringUtils.isBlank(parameters)) parameters = null;
    this.instanceId = instanceId;
    this.structureId = structureId;
    this.moduleKey = moduleKey;
    this.ownerKey = ownerKey;
    this.parameters = parameters;
    this.processId = processId;
    this.autosyncEnabled = autosyncEnabled;
    this.scheduledResync = scheduledResync;
  }

  /**
   * Installed form: no process id and no scheduled resync, with autosync taken from the caller.
   */
  public static SyncInstanceData createInstalled(long instanceId, long structureId, String moduleKey, String ownerKey, String parameters,
    boolean autosyncEnabled)
  {
    return new SyncInstanceData(instanceId, structureId, moduleKey, ownerKey, parameters, null, autosyncEnabled, false);
  }

  /**
   * Resync form: autosync is forced off and scheduledResync on, with the process id carried
   * through as given.
   */
  public static SyncInstanceData createResync(long instanceId, long structureId, String moduleKey, String ownerKey,
    String parameters, Long processId)
  {
    return new SyncInstanceData(instanceId, structureId, moduleKey, ownerKey, parameters, processId, false, true);
  }

  @Override
  public String toString() {
    return "SyncInstanceData{" +
      "instanceId=" + instanceId +
      ", structureId=" + structureId +
      ", moduleKey='" + moduleKey + '\'' +
      ", ownerKey='" + ownerKey + '\'' +
      ", parameters='" + parameters + '\'' +
      ", processId=" + processId +
      ", autosyncEnabled=" + autosyncEnabled +
      ", scheduledResync=" + scheduledResync +
      '}';
  }
}
