package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * The versions of the data that loaded values were calculated from.
 */
public interface ValuesMeta {
  @NotNull
  DataVersion getForestVersion();

  @NotNull
  DataVersion getItemsVersion();
}
