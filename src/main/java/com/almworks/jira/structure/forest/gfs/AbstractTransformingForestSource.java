/*
 * Shared base for transforming forest sources. It holds the services that subclasses use and
 * reaches the skeleton source through a ForestSourceSource, so a replaced source is picked up on
 * the next call. The update check and the default-parameter update calls are built here on
 * getLatest and on the parameterized getUpdate methods that subclasses provide. Subclasses decide
 * what, besides a version change, counts as an update.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.forest.ForestSourceSource;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;
import com.almworks.jira.structure.row.RowManagerInternals;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the transforming forest sources: the skeleton comes from a {@link ForestSourceSource}.
 */
public abstract class AbstractTransformingForestSource implements TransformingForestSource {
  protected final ItemTracker myItemTracker;
  protected final RowManagerInternals myRowManager;
  protected final ItemResolver myItemResolver;
  protected final ForestSpec myForestSpec;
  protected final GenerationManager myGenerationManager;
  /**
   * Asked on every getSource call rather than cached, so the source it currently gives is the one
   * used.
   */
  private final ForestSourceSource mySource;

  protected AbstractTransformingForestSource(ItemTracker itemTracker, RowManagerInternals rowManager, ItemResolver itemResolver,
    ForestSourceSource source, ForestSpec forestSpec, GenerationManager generationManager)
  {
    myItemTracker = itemTracker;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
    mySource = source;
    myForestSpec = forestSpec;
    myGenerationManager = generationManager;
  }

  /**
   * @return the skeleton source
   */
  @NotNull
  protected ForestSource getSource() {
    return mySource.get();
  }

  /**
   * Tells whether something that the current forest depends on has changed.
   */
  protected interface HasUpdateChecker {
    boolean hasUpdate();
  }

  /**
   * @return the checker for the forest, or null if only a new version counts as an update
   */
  @Nullable
  protected abstract HasUpdateChecker createHasUpdateChecker(VersionedForest currentVersionedForest);

  /**
   * @return a copy of how the latest forest was generated, or null
   */
  @Nullable
  protected abstract ForestGenerationMeta copyLatestMeta();

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    // Compares against the latest transformed forest. A different version answers true at once,
    // without building a checker. With equal versions the subclass's checker decides, and a null
    // checker means there is no update.
    VersionedForest current = accessTransformedVersionedForestNoLockCheck();
    if (!current.getVersion().equals(sinceVersion)) return true;
    HasUpdateChecker checker = createHasUpdateChecker(current);
    return checker != null && checker.hasUpdate();
  }

  @NotNull
  @Override
  public VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion) {
    // Both default-parameter calls delegate to their overloads with GenerationParameters.DEFAULT.
    return getUpdate(sinceVersion, GenerationParameters.DEFAULT);
  }

  @NotNull
  @Override
  public VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(@NotNull DataVersion sinceVersion) {
    return getUpdateWithGenerationMeta(sinceVersion, GenerationParameters.DEFAULT);
  }

  @NotNull
  @Override
  public VersionedForest accessTransformedVersionedForestNoLockCheck() {
    return getLatest();
  }

  /**
   * @return the rows of the skeleton with items of the type
   */
  @NotNull
  @Override
  public LongSet getRowsByItemType(@NotNull String itemType) {
    LongOpenHashSet rows = new LongOpenHashSet();
    // Scans the skeleton forest's rows, not the transformed forest, so rows that exist only after
    // the transformation are not looked at. Each scanned row whose item type equals the given
    // string is added to the set.
    myRowManager.scanAllExistingRows(accessSkeletonVersionedForest().getForest().getRows(), row -> {
      if (itemType.equals(row.getItemId().getItemType())) rows.include(row.getRowId());
    });
    return rows;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myForestSpec + ")";
  }
}
