package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataSource;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Map;

/**
 * A source of a changing forest: gives the latest forest, updates since a version and, if it is
 * actionable, applies actions to the forest.
 */
public interface ForestSource extends VersionedDataSource<VersionedForestUpdate> {
  @NotNull
  VersionedForest getLatest();

  boolean hasUpdate(@NotNull DataVersion sinceVersion);

  @NotNull
  ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException;

  @NotNull
  default ActionResult apply(ForestAction action) throws StructureException {
    return apply(action, Collections.emptyMap());
  }

  default boolean isActionable() {
    return true;
  }

  /**
   * @return whether the source could build its forest as configured
   */
  @NotNull
  default Health getHealth() {
    return Health.HEALTHY;
  }

  enum Health {
    HEALTHY,
    /** The forest is incomplete because building it failed in part. */
    UNHEALTHY
  }
}
