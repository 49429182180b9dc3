/*
 * Kinds of license, each with a fixed lowercase key that LicenseData.toString prints. NONE is the
 * type that LicenseData.DISABLED carries.
 */
package com.almworks.jira.structure.api.extension.license;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a license.
 */
public enum LicenseType {
  NONE("none"),
  EVALUATION("evaluation"),
  COMMERCIAL("commercial"),
  ACADEMIC("academic"),
  COMMUNITY("community"),
  OPEN_SOURCE("open-source"),
  DEVELOPER("developer");

  @NotNull
  private final String myKey;

  LicenseType(@NotNull String key) {
    myKey = key;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }
}
