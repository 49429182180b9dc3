package com.almworks.jira.structure.api.backup;

import org.jetbrains.annotations.Nullable;

/**
 * Read access to the element of a backup file that holds an app's own data.
 */
public interface BackupReader {
  /** @return the value of the element's attribute, or null if it has none */
  @Nullable
  String getAttributeValue(String name);
}
