package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * A forest source that also tells how its forest was generated.
 */
public interface ForestSourceWithMeta extends ForestSource {
  @NotNull
  VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(@NotNull DataVersion sinceVersion);

  @NotNull
  VersionedForestWithGenerationMeta getLatestWithGenerationMeta();
}
