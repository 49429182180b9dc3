/*
 * Exposes generators as structure items. accessItem resolves a generator id through
 * GeneratorManagerInternals and wraps it in a GeneratorDriver. createItem builds a new, unowned
 * generator from a module key and parameters read out of a values map. getOwnedItem binds a
 * generator to a structure by taking it over or copying it. Visibility is never restricted.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generators as items: each resolves to the driver of its kind. They are created from a module key
 * and parameters, and each belongs to at most one structure.
 */
public class GeneratorItemType implements StructureItemType<GeneratorDriver>, CreatableItemType, StructureOwnedItemType {
  private static final Logger logger = LoggerFactory.getLogger(GeneratorItemType.class);

  private final StructurePluginHelper myHelper;
  private final GeneratorManagerInternals myGeneratorManager;
  /**
   * Lets createItem turn the loose values map into Parameters.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();

  public GeneratorItemType(StructurePluginHelper helper, GeneratorManagerInternals generatorManager) {
    myHelper = helper;
    myGeneratorManager = generatorManager;
  }

  @Nullable
  @Override
  public GeneratorDriver accessItem(@NotNull ItemIdentity itemId) {
    // Only long ids of the generator type resolve; any other identity gives null without a lookup.
    if (!CoreIdentities.isGenerator(itemId) || !itemId.isLongId()) return null;
    try {
      return GeneratorDriver.create(myGeneratorManager.resolveGenerator(itemId.getLongId()));
    } catch (StructureException e) {
      // A StructureException from resolving is logged only at debug level, and the item is treated
      // as missing.
      logger.debug("Failed to resolve " + itemId, e);
      return null;
    }
  }

  @Override
  public boolean isVisible(@NotNull GeneratorDriver item, @Nullable ApplicationUser user) {
    // Every user sees every generator; neither the item nor the user is checked.
    return true;
  }

  /**
   * Generators take no dummy rows: the new generator is created right away.
   */
  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors) {
    return null;
  }

  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    // A null result or a blank module key is reported as a field error on moduleKey, and nothing
    // is created.
    Parameters parameters = StructureUtil.fromMap(values, Parameters.class, myObjectMapper);
    if (parameters == null || StringUtils.isBlank(parameters.moduleKey)) {
      errors.addError("moduleKey", myHelper.getI18n().getText("s.ext.it.generator.error.module-blank"));
      return null;
    }
    // The owner is passed as null, so a later getOwnedItem call for any structure takes this
    // generator over instead of copying it.
    return CoreIdentities.generator(myGeneratorManager.createGenerator(parameters.moduleKey, parameters.params, null));
  }

  /**
   * An unowned generator is taken by the structure; one owned by another structure, or by this one
   * when copyIfSame is set, is copied for the structure.
   */
  @NotNull
  @Override
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException {
    // The spec is read so that an update or a copy keeps the same module key and parameters.
    long id = itemId.getLongId();
    ResolvedGenerator<?> generator = myGeneratorManager.resolveGenerator(id);
    GeneratorSpec spec = myGeneratorManager.getGenerator(id);
    // Unowned: it is updated in place with the same spec plus the new owner, and the original id
    // is returned.
    if (generator.getOwningStructure() == null) {
      myGeneratorManager.updateGenerator(id, spec.getModuleKey(), spec.getParameters(), structureId);
    } else if (copyIfSame || !Objects.equals(generator.getOwningStructure(), structureId)) {
      return CoreIdentities.generator(myGeneratorManager.createGenerator(spec.getModuleKey(), spec.getParameters(), structureId));
    }
    return itemId;
  }

  /**
   * Filled from the values map by the object mapper.
   */
  public static final class Parameters {
    /**
     * The generator kind to create; a blank value makes createItem refuse.
     */
    public String moduleKey;
    /**
     * Passed unchanged to createGenerator; it stays null if the values map lacks it.
     */
    public Map<String, Object> params;
  }
}
