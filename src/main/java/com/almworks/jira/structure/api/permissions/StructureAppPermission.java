package com.almworks.jira.structure.api.permissions;

import org.jetbrains.annotations.NotNull;

/**
 * A permission to use a feature of the app, granted to anyone or to a list of subjects in the
 * configuration.
 */
public final class StructureAppPermission {
  @NotNull
  private final String myKey;

  public StructureAppPermission(@NotNull String key) {
    myKey = key;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @Override
  public String toString() {
    return myKey;
  }
}
