/*
 * Pairs a forest with the DataVersion it matches, so a reader can later ask a source for updates
 * since that version. The forest is held as given and is not copied here.
 */
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;
import org.jetbrains.annotations.NotNull;

/**
 * A forest together with its version.
 */
public final class VersionedForest {
  /**
   * EMPTY pairs the shared empty ArrayForest with DataVersion.ZERO, a state to start from before
   * any forest has been read.
   */
  public static final VersionedForest EMPTY = new VersionedForest(ArrayForest.EMPTY, DataVersion.ZERO);

  @NotNull
  private final Forest myForest;
  @NotNull
  private final DataVersion myVersion;

  public VersionedForest(@NotNull Forest forest, @NotNull DataVersion version) {
    myForest = forest;
    myVersion = version;
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  public DataVersion getVersion() {
    return myVersion;
  }

  @Override
  public String toString() {
    return myVersion + " " + myForest;
  }
}
