/*
 * Keeps generator specs in one concurrent map keyed by id. The map holds both generators saved as
 * database rows and transient ones that exist only in this map. Reads go through getStored, which
 * serves the map first, and for persistent ids falls back to loading the row and caching it.
 * Creates and updates write the row first for persistent ids, then replace the cached entry, so
 * later reads see the new values without a query. resolveGenerator adds the plug-in module that
 * runs the spec, found by its module key.
 */
package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.GeneratorAO;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import net.java.ao.DBParam;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generators stored in the database (even ids) and transient ones that live while the plug-in runs
 * (odd ids). Stored generators are cached once read.
 */
public class GeneratorManagerImpl implements GeneratorManagerInternals {
  private final AOHelper myAO;
  private final ExtensionService myExtensionService;
  /**
   * Cache of every generator seen so far; for transient ids it is the only copy, so they last only
   * as long as this instance.
   */
  private final Map<Long, Stored> myGenerators = new ConcurrentHashMap<>();
  /**
   * Source of transient numbers; incrementAndGet makes the first one 1 and gives each call a
   * different number, even across threads.
   */
  private final AtomicInteger myTransientCounter = new AtomicInteger();

  public GeneratorManagerImpl(AOHelper ao, ExtensionService extensionService) {
    myAO = ao;
    myExtensionService = extensionService;
  }

  @NotNull
  @Override
  public GeneratorSpec getGenerator(long generatorId) throws StructureException {
    return getStored(generatorId).mySpec;
  }

  @Override
  public long createTransientGenerator(@NotNull String moduleKey, @NotNull Map<String, Object> parameters) {
    // The counter value is turned into a transient id, which getStored and updateGenerator later
    // recognize as not persistent.
    long id = IdPartitioning.toIdFromTransient(myTransientCounter.incrementAndGet());
    // Transient generators get no row and no owning structure.
    myGenerators.put(id, new Stored(moduleKey, parameters, null));
    return id;
  }

  @Nullable
  @Override
  public String getModuleKey(long generatorId) {
    // Any StructureException from getStored, such as for an unknown id, is reported as null.
    try {
      return getStored(generatorId).mySpec.getModuleKey();
    } catch (StructureException e) {
      return null;
    }
  }

  @NotNull
  @Override
  public ResolvedGenerator<?> resolveGenerator(long generatorId) throws StructureException {
    Stored stored = getStored(generatorId);
    String moduleKey = stored.mySpec.getModuleKey();
    // A missing descriptor and a descriptor whose module can't be obtained both end in the same
    // error below.
    GeneratorDescriptor<?> descriptor = myExtensionService.getGeneratorDescriptors().get(moduleKey);
    StructureGenerator generator = descriptor == null ? null : Util.getModuleSafe(StructureGenerator.class, descriptor);
    if (generator == null) {
      throw StructureErrors.AUTOMATION_FAILED.withMessage("generator module " + moduleKey + " is not available");
    }
    // The owning structure comes from the cache entry and is null for transient generators.
    return new ResolvedGenerator<>(generatorId, moduleKey, stored.mySpec.getParameters(), stored.myOwningStructure, descriptor, generator);
  }

  @Override
  public long createGenerator(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure) {
    GeneratorAO ao = myAO.create(GeneratorAO.class,
      new DBParam(GeneratorAO.MODULE_KEY, moduleKey),
      new DBParam(GeneratorAO.PARAMETERS, StructureUtil.toJson(nnParameters(parameters))),
      new DBParam(GeneratorAO.OWNING_STRUCTURE, owningStructure));
    // The row id becomes the generator id through IdPartitioning, and the entry is cached right
    // away, so the next getStored needs no query.
    long id = IdPartitioning.toIdFromPersistent(ao.getID());
    myGenerators.put(id, new Stored(moduleKey, nnParameters(parameters), owningStructure));
    return id;
  }

  @Override
  public void updateGenerator(long generatorId, @NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @Nullable Long owningStructure) throws StructureException
  {
    // Transient generators have no row: getStored throws for an unknown id before the entry is
    // replaced.
    if (IdPartitioning.isTransientId(generatorId)) {
      getStored(generatorId);
      myGenerators.put(generatorId, new Stored(moduleKey, nnParameters(parameters), owningStructure));
      return;
    }
    // getAO throws for ids that are not persistent or whose row is gone.
    GeneratorAO ao = getAO(generatorId);
    ao.setModuleKey(moduleKey);
    ao.setParameters(StructureUtil.toJson(nnParameters(parameters)));
    ao.setOwningStructure(owningStructure);
    AOHelper.save(ao);
    // The cache is replaced only after save returns, so if save throws, the cached entry keeps the
    // old values.
    myGenerators.put(generatorId, new Stored(moduleKey, nnParameters(parameters), owningStructure));
  }

  @NotNull
  private Stored getStored(long generatorId) throws StructureException {
    Stored stored = myGenerators.get(generatorId);
    if (stored != null) return stored;
    // An unknown transient id can't be loaded from anywhere, so only persistent ids go on to the
    // database.
    if (!IdPartitioning.isPersistentId(generatorId)) throw noGenerator(generatorId);
    GeneratorAO ao = getAO(generatorId);
    // Parameters are kept in the row as JSON text; nnParameters turns a null result into an empty
    // map.
    Map<String, Object> parameters = StructureUtil.fromJson(ao.getParameters());
    stored = new Stored(ao.getModuleKey(), nnParameters(parameters), ao.getOwningStructure());
    myGenerators.put(generatorId, stored);
    return stored;
  }

  @NotNull
  private GeneratorAO getAO(long generatorId) throws StructureException {
    GeneratorAO ao = IdPartitioning.isPersistentId(generatorId)
      ? myAO.get(GeneratorAO.class, IdPartitioning.fromIdToPersistent(generatorId)) : null;
    if (ao == null) throw noGenerator(generatorId);
    return ao;
  }

  private static StructureException noGenerator(long generatorId) {
    return StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.withMessage("generator " + generatorId + " does not exist");
  }

  @NotNull
  private static Map<String, Object> nnParameters(@Nullable Map<String, Object> parameters) {
    // Copies into a LinkedHashMap, so the stored map keeps the caller's key order and later
    // changes to the caller's map don't reach it; null becomes an empty map.
    return parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
  }

  /**
   * Cache entry holding the spec that getGenerator hands out, plus the owning structure, which the
   * spec does not hold.
   */
  private static final class Stored {
    final GeneratorSpec mySpec;
    final Long myOwningStructure;

    Stored(String moduleKey, Map<String, Object> parameters, Long owningStructure) {
      mySpec = new GeneratorSpec(moduleKey, parameters);
      myOwningStructure = owningStructure;
    }
  }
}
