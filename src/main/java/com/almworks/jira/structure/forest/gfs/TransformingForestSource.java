package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.forest.ForestSourceSource;
import com.almworks.jira.structure.forest.ForestSourceWithMeta;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A forest source whose forest is made from another one, the skeleton, by running the generators
 * found in it and applying the manual adjustments. It is its own {@link ForestSourceSource}.
 */
public interface TransformingForestSource extends ForestSourceWithMeta, ForestSourceSource, ItemTypeAwareForestSource {
  @NotNull
  @Override
  default ForestSource get() {
    return this;
  }

  /**
   * Brings the forest up to date and keeps it as it is until {@link #refreshUnlock()}.
   *
   * @param lockDependencies also lock the sources this one is made from
   */
  void refreshAndLock(boolean lockDependencies, @NotNull GenerationParameters parameters);

  void refreshUnlock();

  boolean isLocked();

  @NotNull
  VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion, @NotNull GenerationParameters parameters);

  VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(DataVersion sinceVersion, GenerationParameters generationParameters);

  /**
   * Undoes or redoes the effects of earlier actions.
   */
  @NotNull
  ActionResult applyUndoRedo(@NotNull LongList batchIds, boolean undo) throws StructureException;

  /**
   * @return the source the forest is made from
   */
  @NotNull
  ForestSource getSkeleton();

  /**
   * Like {@link #getSkeleton()}, without bringing anything up to date.
   */
  ForestSource accessSkeleton();

  /**
   * @return the skeleton's forest the current forest was made from
   */
  VersionedForest accessSkeletonVersionedForest();

  String describeSkeleton();

  /**
   * @return the generated forest before the manual adjustments were applied
   */
  Forest accessUnadjustedForest();

  /**
   * @return what became of each manual adjustment, by its index
   */
  WritableIntObjMap<AdjustmentTransientData> accessAdjustmentData();

  @Nullable
  ForestGenerationMeta accessGenerationMeta();

  /**
   * @return the current forest as it is, without generating it anew
   */
  @NotNull
  VersionedForest accessTransformedVersionedForestNoLockCheck();
}
