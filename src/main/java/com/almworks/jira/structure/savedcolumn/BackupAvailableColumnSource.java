/*
 * Adds backup support to a saved column source: it supplies extra data to store with a column,
 * creates a column from backed-up data, and restores backed-up data into a column with a known id.
 * createFromBackup may return null instead of a column.
 */
package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.error.StructureException;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface BackupAvailableColumnSource extends SavedColumnSource {
  @Nullable Map<String, Object> getAdditionalBackupData(long id, SavedColumnContext context);

  @Nullable
  SavedColumn createFromBackup(SavedColumnInputParameters parameters, Map<String, Object> backupParameters,
    SavedColumnContext context) throws StructureException;

  void restore(long id, SavedColumnInputParameters parameters, Map<String, Object> backupParameters,
    SavedColumnContext context) throws StructureException;
}
