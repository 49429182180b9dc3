/*
 * Holds the forest of a row cache as validated for one request, with its data version, the
 * generation meta it came from if any, and the validation meta of that check. All four are set
 * once in the constructor and only read back through getters.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The forest of a row cache as it was validated for one request.
 */
class CacheSnapshotState {
  @NotNull private final Forest myForest;
  @NotNull private final DataVersion myForestVersion;
  /**
   * Null when the forest has no generation meta; this is the only field a reader must null-check.
   */
  @Nullable private final ForestGenerationMeta myForestGenerationMeta;
  @NotNull private final ForestValidationMeta myValidationMeta;

  CacheSnapshotState(@NotNull Forest forest, @NotNull DataVersion forestVersion, @Nullable ForestGenerationMeta forestGenerationMeta,
    @NotNull ForestValidationMeta validationMeta)
  {
    myForest = forest;
    myForestVersion = forestVersion;
    myForestGenerationMeta = forestGenerationMeta;
    myValidationMeta = validationMeta;
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  public DataVersion getForestVersion() {
    return myForestVersion;
  }

  @Nullable
  public ForestGenerationMeta getForestGenerationMeta() {
    return myForestGenerationMeta;
  }

  @NotNull
  public ForestValidationMeta getValidationMeta() {
    return myValidationMeta;
  }
}
