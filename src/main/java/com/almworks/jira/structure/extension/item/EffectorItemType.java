/*
 * Item type for effector instances: it builds them from a parameter map, resolves them by numeric
 * id and gives each structure its own instance. getParameters turns the incoming values into a
 * module key and parameters, and reports a blank key through the error collection. createDummyRow
 * then wraps an unsaved instance in a row with the placeholder new-effector identity, while
 * createItem stores a real instance. getOwnedItem claims unowned instances for a structure and
 * copies instances owned elsewhere.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.EffectorInstanceImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EffectorItemType implements StructureItemType<EffectorInstance>, BulkAccessCheckingItemType, CreatableItemType, StructureOwnedItemType {
  private static final Logger logger = LoggerFactory.getLogger(EffectorItemType.class);

  private final StructurePluginHelper myHelper;
  /**
   * Mapper used by getParameters to bind the incoming value map onto Parameters.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();
  private final EffectorInstanceManager myEffectorInstanceManager;

  public EffectorItemType(StructurePluginHelper helper, EffectorInstanceManager effectorInstanceManager) {
    myHelper = helper;
    myEffectorInstanceManager = effectorInstanceManager;
  }

  /**
   * Leaves the collector untouched, so no effector is filtered out as inaccessible.
   */
  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
  }

  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Parameters parameters = getParameters(values, errors);
    // getParameters has already recorded the error, so the caller gets null together with a filled
    // error collection.
    if (parameters == null) return null;
    // The unsaved instance has id 0 and no owning structure, and missing params become an empty
    // map.
    EffectorInstance instance = new EffectorInstanceImpl(0, parameters.moduleKey, null, parameters.params == null ? Collections.emptyMap() : parameters.params);
    return new DummyRow(rowId, CoreIdentities.NEW_EFFECTOR, semantics, instance);
  }

  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Parameters parameters = getParameters(values, errors);
    if (parameters == null) return null;
    // Stored with no owning structure; getOwnedItem later claims such an instance in place.
    long id = myEffectorInstanceManager.createEffectorInstance(parameters.moduleKey, parameters.params, null);
    return CoreIdentities.effector(id);
  }

  @Nullable
  @Override
  public EffectorInstance accessItem(@NotNull ItemIdentity itemId) {
    // The placeholder identity used by dummy rows has no stored instance, so it resolves to null,
    // as non-effector identities do.
    if(!CoreIdentities.isEffector(itemId) || itemId.getLongId() == CoreIdentities.NEW_EFFECTOR.getLongId()) return null;
    try {
      return myEffectorInstanceManager.getEffectorInstance(itemId.getLongId());
    } catch (StructureException e) {
      // A failed lookup is logged at debug level and treated as a missing item.
      logger.debug("Failed to resolve " + itemId, e);
      return null;
    }
  }

  @Override
  public boolean isVisible(@NotNull EffectorInstance item, @Nullable ApplicationUser user) {
    return true;
  }

  @NotNull
  @Override
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException {
    long id = itemId.getLongId();
    EffectorInstance ei = myEffectorInstanceManager.getEffectorInstance(id);
    // An unowned instance is updated in place to belong to structureId, and the same identity is
    // returned.
    if (ei.getOwningStructure() == null) {
      myEffectorInstanceManager.updateEffectorInstance(id, ei.getModuleKey(), ei.getParameters(), structureId);
    } else if (copyIfSame || !Objects.equals(ei.getOwningStructure(), structureId)) {
      long createdId = myEffectorInstanceManager.createEffectorInstance(ei.getModuleKey(), ei.getParameters(), structureId);
      return CoreIdentities.effector(createdId);
    }
    return itemId;
  }

  @Nullable
  private Parameters getParameters(Map<String, Object> values, ErrorCollection errors) {
    Parameters params = StructureUtil.fromMap(values, Parameters.class, myObjectMapper);
    // A null mapping result or a blank module key adds a localized error under "moduleKey" and
    // returns null.
    if (params != null && !StringUtils.isBlank(params.moduleKey)) return params;
    errors.addError("moduleKey", myHelper.getI18n().getText("s.ext.it.effector.error.module-blank"));
    return null;
  }
  
  /**
   * Public fields let the mapper bind the "moduleKey" and "params" entries of the value map.
   */
  public static final class Parameters {
    public String moduleKey;
    public Map<String, Object> params;
  }
}
