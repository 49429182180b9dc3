/*
 * Immutable pair of a versioned forest, marked non-null, and optional generation metadata that may
 * be null. The constructor stores both references as given, and the getters return them unchanged,
 * with no checks or copying.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionedForestWithGenerationMeta {
  @NotNull
  private final VersionedForest myVersionedForest;
  @Nullable
  private final ForestGenerationMeta myMeta;

  public VersionedForestWithGenerationMeta(@NotNull VersionedForest versionedForest, @Nullable ForestGenerationMeta meta) {
    myVersionedForest = versionedForest;
    myMeta = meta;
  }

  @NotNull
  public VersionedForest getVersionedForest() {
    return myVersionedForest;
  }

  @Nullable
  public ForestGenerationMeta getMeta() {
    return myMeta;
  }
}
