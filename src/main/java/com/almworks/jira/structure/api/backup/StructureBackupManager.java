package com.almworks.jira.structure.api.backup;

import org.jetbrains.annotations.NotNull;

/**
 * Makes backups of the plug-in's data.
 */
public interface StructureBackupManager {
  @NotNull
  BackupOperation backup();
}
