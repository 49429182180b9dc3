package com.almworks.jira.structure.api.extension.license;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the vendor needs to know to support an app: its license, version and number of users.
 */
public interface AppSupportInfo {
  @NotNull
  LicenseData getLicense();

  /** @return the number of active users, or null if not known */
  @Nullable
  Integer getUserCount();

  @Nullable
  String getProductVersion();

  @NotNull
  String getProductKey();
}
