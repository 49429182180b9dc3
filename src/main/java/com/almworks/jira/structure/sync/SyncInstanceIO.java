/*
 * Reads and writes sync instance rows through Active Objects and turns each row into a
 * SyncInstanceData. Id lookups first narrow the long id to int with CommonUtil.toInt and treat 0
 * as invalid. get then throws, while the update and delete paths log a warning and do nothing.
 * List reads drop null rows and rows that fail conversion, so one broken record does not fail the
 * whole list. Every conversion uses createInstalled, so read results never carry a process id or a
 * scheduled resync.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.db.SyncInstanceAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.util.CommonUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

class SyncInstanceIO {
  private static final Logger log = AOBasedSyncManager.log;

  private final AOHelper myActiveObjects;

  SyncInstanceIO(AOHelper activeObjects) {
    myActiveObjects = activeObjects;
  }

  @NotNull
  public SyncInstanceData get(Long id) throws StructureSynchronizerException {
    // A result of 0 marks the id as unusable; this is the same check that find applies below.
    int instanceId = CommonUtil.toInt(id);
    if (instanceId == 0)
      throw new StructureSynchronizerException("invalid sync instance id " + id);
    SyncInstanceAO ao = myActiveObjects.get(SyncInstanceAO.class, instanceId);
    if (ao == null)
      throw new SyncInstanceNotFoundException(id);
    return dataFromAo(ao);
  }

  public List<SyncInstanceData> getAll() {
    List<SyncInstanceAO> aos = myActiveObjects.find(SyncInstanceAO.class);
    return dataFromAoList(aos);
  }

  public List<SyncInstanceData> find(@NotNull String userKey) {
    // Filters rows on the C_OWNER column, matching the value passed in.
    List<SyncInstanceAO> aos = myActiveObjects.find(SyncInstanceAO.class, AOHelper.whereEq("C_OWNER", userKey));
    return dataFromAoList(aos);
  }

  public SyncInstanceData create(SyncInstanceData data) {
    DBParam[] params = {
      new DBParam("C_STRUCTURE_ID", CommonUtil.toInt(data.structureId)),
      new DBParam("C_MODULE_KEY", data.moduleKey),
      new DBParam("C_OWNER", data.ownerKey),
      new DBParam("C_PARAMETERS", data.parameters),
      new DBParam("C_ENABLED", data.autosyncEnabled)
    };
    int id;
    // An instanceId of 0 lets the database assign the id; any other value is written as the
    // explicit row id through createWithID.
    if (data.instanceId == 0) {
      SyncInstanceAO ao = myActiveObjects.create(SyncInstanceAO.class, params);
      id = ao.getID();
    } else {
      id = myActiveObjects.createWithID(SyncInstanceAO.class, CommonUtil.toInt(data.instanceId), params);
    }
    // The row is read back by id so that the returned data reflects what was stored, including
    // blank parameters normalized to null.
    SyncInstanceAO ao = myActiveObjects.get(SyncInstanceAO.class, id);
    return dataFromAo(ao);
  }

  private static List<SyncInstanceData> dataFromAoList(List<SyncInstanceAO> aoList) {
    // Rows whose conversion throws become null in dataFromAoOrNull and are filtered out here.
    return aoList.stream().filter(Objects::nonNull).map(SyncInstanceIO::dataFromAoOrNull).filter(Objects::nonNull).collect(Collectors.toList());
  }

  @NotNull
  private static SyncInstanceData dataFromAo(SyncInstanceAO ao) {
    return SyncInstanceData.createInstalled(ao.getID(), ao.getStructureId(), ao.getModuleKey(), ao.getOwner(), ao.getParameters(), ao.isEnabled());
  }

  @Nullable
  private static SyncInstanceData dataFromAoOrNull(SyncInstanceAO ao) {
    try {
      return dataFromAo(ao);
    } catch (Exception e) {
      log.warn("Broken sync instance DB record", e);
      return null;
    }
  }

  /**
   * Blank owner or params leave the stored value unchanged. Returns null when the id is 0 or no
   * row exists.
   */
  public SyncInstanceData updateOwnerAndParams(long id, String owner, String params) {
    SyncInstanceAO ao = find(id, "update");
    if (ao != null) {
      if (!StringUtils.isBlank(owner)) ao.setOwner(owner);
      if (!StringUtils.isBlank(params)) ao.setParameters(params);
      AOHelper.save(ao);
    }
    return ao == null ? null : dataFromAo(ao);
  }

  public void updateEnabled(long id, boolean enabled) {
    SyncInstanceAO ao = find(id, "update");
    if (ao != null) {
      ao.setEnabled(enabled);
      AOHelper.save(ao);
    }
  }

  @Nullable
  private SyncInstanceAO find(long id, String forAction) {
    int instanceId = CommonUtil.toInt(id);
    if (instanceId == 0) {
      log.warn("Cannot " + forAction + " sync instance: invalid id " + id);
      return null;
    }
    return myActiveObjects.get(SyncInstanceAO.class, instanceId);
  }

  @Nullable
  public SyncInstanceData delete(long id) {
    SyncInstanceAO ao = find(id, "delete");
    if (ao == null) {
      return null;
    }
    // Captured before deletion so it can be returned; it may be null for a broken record, which is
    // still deleted.
    SyncInstanceData data = dataFromAoOrNull(ao);
    myActiveObjects.delete(SyncInstanceAO.class, ao);
    return data;
  }

  public void deleteForStructure(long id) {
    int structureId = CommonUtil.toInt(id);
    if (structureId == 0) {
      log.warn("Cannot delete sync instances: invalid structure id " + id);
      return;
    }
    // Deletes every row whose C_STRUCTURE_ID matches, whatever number of instances that structure
    // has.
    myActiveObjects.delete(SyncInstanceAO.class, AOHelper.whereEq("C_STRUCTURE_ID", structureId));
  }

  public void deleteAll() {
    myActiveObjects.delete(SyncInstanceAO.class);
  }
}
