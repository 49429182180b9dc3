/*
 * Serves one fixed versioned forest through the forest source interface, answering update requests
 * with one of two prebuilt updates and rejecting every action. A caller whose version equals the
 * forest's version gets the empty incremental update; any other version, older or from an
 * unrelated source, gets the full forest.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ImmutableForestSource implements ForestSource {
  @NotNull private final VersionedForest myVersionedForest;
  private final VersionedForestUpdate myFullUpdate;
  private final VersionedForestUpdate myEmptyUpdate;

  public ImmutableForestSource(@NotNull VersionedForest versionedForest) {
    myVersionedForest = versionedForest;
    // to save memory, cache an empty update and a full update. both updates are returned from corresponding method calls
    myFullUpdate = new VersionedForestUpdate.Full(versionedForest);
    myEmptyUpdate = new VersionedForestUpdate.Incremental(versionedForest, Collections.emptyList());
  }

  /**
   * Takes a snapshot of whatever the given source returns from getLatest at construction; later
   * changes to that source are not seen here.
   */
  public ImmutableForestSource(@NotNull ForestSource copyFrom) {
    this(copyFrom.getLatest());
  }

  @Override
  @NotNull
  public VersionedForest getLatest() {
    return myVersionedForest;
  }

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    // Only equality is tested, so an older version and one with a different signature are handled
    // alike.
    return !sinceVersion.equals(getCurrentVersion());
  }

  @Override
  @NotNull
  public DataVersion getCurrentVersion() {
    return myVersionedForest.getVersion();
  }

  @Override
  @NotNull
  public VersionedForestUpdate getUpdate(@NotNull DataVersion fromVersion) {
    // Example: forest at version 5, a caller at 5 gets the empty incremental update, a caller at 3
    // gets the full update.
    return hasUpdate(fromVersion) ? myFullUpdate : myEmptyUpdate;
  }

  @Override
  @NotNull
  public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Actions always fail, consistent with isActionable returning false.
    throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withMessage("Forest source does not support actions");
  }

  @Override
  public boolean isActionable() {
    return false;
  }
}
