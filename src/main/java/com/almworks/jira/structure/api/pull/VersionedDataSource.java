/*
 * Gives clients the current data version and an update from any earlier version they hold.
 */
package com.almworks.jira.structure.api.pull;

import org.jetbrains.annotations.NotNull;

public interface VersionedDataSource<U extends VersionedDataUpdate> {
  @NotNull
  U getUpdate(@NotNull DataVersion fromVersion);

  @NotNull
  DataVersion getCurrentVersion();
}
