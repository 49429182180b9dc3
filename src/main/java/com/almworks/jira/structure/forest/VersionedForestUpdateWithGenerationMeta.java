/*
 * Pairs a forest update with the generation metadata behind it; the metadata is null when the
 * source has none, as for plain sources behind TransformingForestSourceWrapper.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.Nullable;

public class VersionedForestUpdateWithGenerationMeta {
  private final VersionedForestUpdate myUpdate;
  private final ForestGenerationMeta myMeta;

  public VersionedForestUpdateWithGenerationMeta(VersionedForestUpdate update, ForestGenerationMeta meta) {
    myUpdate = update;
    myMeta = meta;
  }

  public VersionedForestUpdate getUpdate() {
    return myUpdate;
  }

  @Nullable
  public ForestGenerationMeta getMeta() {
    return myMeta;
  }
}
