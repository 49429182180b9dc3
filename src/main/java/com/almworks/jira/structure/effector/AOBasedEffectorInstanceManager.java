/*
 * Stores effector instances as database rows through the AO helper. Creating one writes a new row
 * and returns its ID, while reading and updating both find the row through getAO, which turns an
 * unknown ID into a StructureException. Parameters are written as JSON and parsed back into a map
 * on each read.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.EffectorInstanceAO;
import com.almworks.structure.commons.db.AOHelper;
import net.java.ao.DBParam;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Effector instances stored in the database; the parameters are kept as JSON.
 */
public class AOBasedEffectorInstanceManager implements EffectorInstanceManager {
  private final AOHelper myAO;

  public AOBasedEffectorInstanceManager(AOHelper ao) {
    myAO = ao;
  }

  @Override
  public long createEffectorInstance(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure) {
    // A null parameter map is stored as the JSON of an empty map, so null and empty are stored
    // alike.
    return myAO.create(EffectorInstanceAO.class,
      new DBParam(EffectorInstanceAO.MODULE_KEY, moduleKey),
      new DBParam(EffectorInstanceAO.PARAMETERS, StructureUtil.toJson(parameters == null ? Collections.emptyMap() : parameters)),
      new DBParam(EffectorInstanceAO.OWNING_STRUCTURE, owningStructure)).getID();
  }

  @NotNull
  @Override
  public EffectorInstance getEffectorInstance(long instanceId) throws StructureException {
    EffectorInstanceAO ao = getAO(instanceId);
    Map<String, Object> parameters = StructureUtil.fromJson(ao.getParameters());
    // If the stored JSON parses to null, the instance gets an empty map; otherwise it gets a
    // read-only view of the parsed map.
    return new EffectorInstanceImpl(instanceId, ao.getModuleKey(), ao.getOwningStructure(),
      parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(parameters));
  }

  @Override
  public void updateEffectorInstance(long instanceId, @NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @Nullable Long owningStructure) throws StructureException
  {
    EffectorInstanceAO ao = getAO(instanceId);
    // All three fields are overwritten, so a null owning structure clears the old one; nothing
    // reaches the database until save.
    ao.setModuleKey(moduleKey);
    ao.setParameters(StructureUtil.toJson(parameters == null ? Collections.emptyMap() : parameters));
    ao.setOwningStructure(owningStructure);
    AOHelper.save(ao);
  }

  @NotNull
  private EffectorInstanceAO getAO(long instanceId) throws StructureException {
    // Row IDs are ints, so an ID of 0, below 0 or above Integer.MAX_VALUE (e.g. 2147483648) is not
    // looked up, which keeps the cast from wrapping; such an ID gets the same error as one with no
    // row.
    EffectorInstanceAO ao = instanceId > 0 && instanceId <= Integer.MAX_VALUE ? myAO.get(EffectorInstanceAO.class, (int) instanceId) : null;
    if (ao == null) throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.withMessage("effector " + instanceId + " does not exist");
    return ao;
  }
}
