/*
 * Adapts a plain forest source to the transforming forest source interface without transforming
 * anything itself. Reads, updates and actions go straight to the source obtained from the delegate
 * supplier, while the skeleton, adjustment and generation-metadata accessors return empty values
 * or null. Update and metadata calls use the richest interface the delegate offers and fall back
 * to a plain update with null metadata. Instances are made only through wrap, which returns
 * sources that already transform unchanged.
 */
package com.almworks.jira.structure.forest;

import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.forest.gfs.AbstractTransformingForestSource;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.GenerationParameters;
import com.almworks.jira.structure.forest.gfs.TransformingForestSource;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.row.RowManagerInternals;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransformingForestSourceWrapper extends AbstractTransformingForestSource {
  /**
   * Private so that wrap decides when wrapping happens; the assertion checks the delegate is not
   * itself transforming.
   */
  private TransformingForestSourceWrapper(ItemTracker itemTracker, RowManagerInternals rowManager, ItemResolver itemResolver,
    ForestSpec forestSpec, ForestSourceSource delegateSource, GenerationManager generationManager) {
    super(itemTracker, rowManager, itemResolver, delegateSource, forestSpec, generationManager);
    assert !(delegateSource.get() instanceof TransformingForestSource) : delegateSource;
  }

  @NotNull
  @Override
  public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Actions are forwarded unchanged to the delegate current at call time.
    return getSource().apply(action, parameters);
  }

  @NotNull
  @Override
  public ActionResult applyUndoRedo(@NotNull LongList batchIds, boolean undo) throws StructureException {
    // Undo and redo always fail.
    throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withMessage("Forest source does not support undo/redo");
  }

  /**
   * Nothing is generated here, so refresh and unlock do nothing and isLocked always reports true.
   */
  @Override
  public void refreshAndLock(boolean lockDependencies, @NotNull GenerationParameters parameters) {
  }

  @Override
  public void refreshUnlock() {
  }

  @Override
  public boolean isLocked() {
    return true;
  }

  @Override
  @Nullable
  protected AbstractTransformingForestSource.HasUpdateChecker createHasUpdateChecker(VersionedForest currentVersionedForest) {
    // Null because there is no generated forest to check for updates against.
    return null;
  }

  @Override
  @Nullable
  protected ForestGenerationMeta copyLatestMeta() {
    return null;
  }

  @NotNull
  @Override
  public ForestSource getSkeleton() {
    return EmptyForestSource.EMPTY;
  }

  @Override
  public ForestSource accessSkeleton() {
    return EmptyForestSource.EMPTY;
  }

  @Override
  public Forest accessUnadjustedForest() {
    return ArrayForest.EMPTY;
  }

  @Override
  public WritableIntObjMap<AdjustmentTransientData> accessAdjustmentData() {
    // A new empty map on each call; anything written to it is not kept.
    return new IntObjHppcOpenHashMap<>();
  }

  @Override
  public String describeSkeleton() {
    return null;
  }

  @Override
  public VersionedForest accessSkeletonVersionedForest() {
    return VersionedForest.EMPTY;
  }

  @Override
  @Nullable
  public ForestGenerationMeta accessGenerationMeta() {
    return null;
  }

  @NotNull
  @Override
  public DataVersion getCurrentVersion() {
    return getSource().getCurrentVersion();
  }

  @NotNull
  @Override
  public VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion) {
    return getSource().getUpdate(sinceVersion);
  }

  @NotNull
  @Override
  public VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion, @NotNull GenerationParameters parameters) {
    // The delegate is fetched once so the type check and the call use the same object.
    ForestSource source = getSource();
    if (source instanceof AbstractTransformingForestSource) {
      return ((AbstractTransformingForestSource) source).getUpdate(sinceVersion, parameters);
    } else {
      return source.getUpdate(sinceVersion);
    }
  }

  @Override
  public VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(DataVersion sinceVersion, GenerationParameters generationParameters) {
    ForestSource source = getSource();
    if (source instanceof AbstractTransformingForestSource) {
      return ((AbstractTransformingForestSource) source).getUpdateWithGenerationMeta(sinceVersion, generationParameters);
    } else if (source instanceof ForestSourceWithMeta) {
      return ((ForestSourceWithMeta) source).getUpdateWithGenerationMeta(sinceVersion);
    } else {
      return new VersionedForestUpdateWithGenerationMeta(source.getUpdate(sinceVersion), null);
    }
  }

  @NotNull
  @Override
  public VersionedForest getLatest() {
    return getSource().getLatest();
  }

  @Override
  public VersionedForestWithGenerationMeta getLatestWithGenerationMeta() {
    ForestSource source = getSource();
    if (source instanceof ForestSourceWithMeta) {
      return ((ForestSourceWithMeta) source).getLatestWithGenerationMeta();
    } else {
      return new VersionedForestWithGenerationMeta(source.getLatest(), null);
    }
  }

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    return getSource().hasUpdate(sinceVersion);
  }

  /**
   * A null supplier gives null, and a supplied source that already transforms is returned itself;
   * only other sources are wrapped.
   */
  public static TransformingForestSource wrap(ItemTracker itemTracker, RowManagerInternals rowManager, ItemResolver itemResolver,
    ForestSpec forestSpec, ForestSourceSource source, GenerationManager generationManager)
  {
    if (source == null)
      return null;
    ForestSource supplied = source.get();
    if (supplied instanceof TransformingForestSource)
      return (TransformingForestSource) supplied;
    else
      return new TransformingForestSourceWrapper(itemTracker, rowManager, itemResolver, forestSpec, source, generationManager);
  }
}
