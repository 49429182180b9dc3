/*
 * A shared, stateless forest source that always returns the empty versioned forest and its fixed
 * version, and rejects every action. Update calls compare the caller's version with that fixed
 * version.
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

/**
 * A forest source with no rows that never changes and takes no actions.
 */
public final class EmptyForestSource implements ForestSource {
  public static final EmptyForestSource EMPTY = new EmptyForestSource();

  private EmptyForestSource() {
  }

  @NotNull
  @Override
  public VersionedForest getLatest() {
    return VersionedForest.EMPTY;
  }

  @NotNull
  @Override
  public DataVersion getCurrentVersion() {
    return VersionedForest.EMPTY.getVersion();
  }

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    // A caller holding any other version, such as one from a different source, is told there is an
    // update, and it then receives a full update with the empty forest.
    return !getCurrentVersion().equals(sinceVersion);
  }

  @NotNull
  @Override
  public VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion) {
    // An equal version gets an incremental update with no changes, so the caller keeps what it
    // has.
    return getCurrentVersion().equals(sinceVersion)
      ? new VersionedForestUpdate.Incremental(VersionedForest.EMPTY, Collections.emptyList())
      : new VersionedForestUpdate.Full(VersionedForest.EMPTY);
  }

  @NotNull
  @Override
  public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // isActionable reports false, and a direct call still fails with an unsupported-operation
    // error.
    throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withMessage("the empty forest takes no actions");
  }

  @Override
  public boolean isActionable() {
    return false;
  }

  @Override
  public String toString() {
    return "EmptyForestSource";
  }
}
