package com.almworks.jira.structure.api.extension.license;

import org.jetbrains.annotations.NotNull;

/**
 * Where a license comes from.
 */
public enum LicenseSource {
  /** No license. */
  NONE("none"),
  /** Installed through the host's app manager (marketplace). */
  MARKETPLACE("marketplace"),
  /** Issued by the vendor and entered in the app's own settings. */
  VENDOR("vendor"),
  /** Part of the license of a bundle of apps. */
  BUNDLE("bundle");

  @NotNull
  private final String myKey;

  LicenseSource(@NotNull String key) {
    myKey = key;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }
}
