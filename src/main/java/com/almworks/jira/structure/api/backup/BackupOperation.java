package com.almworks.jira.structure.api.backup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Set;

/**
 * A backup to be made: set it up, then run {@link #backup()}.
 */
public interface BackupOperation {
  @NotNull
  BackupOperation setFile(@NotNull File file);

  @NotNull
  BackupOperation setUseZip(boolean useZip);

  /** Whether to include the change history of structures. */
  @NotNull
  BackupOperation setBackupHistory(boolean backupHistory);

  /** Whether to include the change history of generic items. */
  @NotNull
  BackupOperation setBackupGenericItemHistory(boolean backupGenericItemHistory);

  /** @param pluginKeys the apps whose backup data to include */
  @NotNull
  BackupOperation setBackupExtensions(@Nullable Set<String> pluginKeys);

  /** @return the file the backup will be written to, with the extension that the format adds */
  @NotNull
  File getFinalFile();

  void backup() throws Exception;
}
