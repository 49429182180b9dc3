package com.almworks.jira.structure.api.pull;

import org.jetbrains.annotations.NotNull;

/**
 * An update from a {@link VersionedDataSource}: either full (the client must reload everything),
 * empty (nothing changed) or incremental, and the version it brings the client to.
 */
public abstract class VersionedDataUpdate {
  @NotNull
  private final DataVersion myVersion;

  protected VersionedDataUpdate(@NotNull DataVersion version) {
    myVersion = version;
  }

  @NotNull
  public DataVersion getVersion() {
    return myVersion;
  }

  public abstract boolean isFull();

  public abstract boolean isEmpty();
}
