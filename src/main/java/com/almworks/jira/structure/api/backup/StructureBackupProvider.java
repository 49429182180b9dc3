package com.almworks.jira.structure.api.backup;

/**
 * An app that puts its own data into backups of the plug-in and reads it back on restore.
 */
public interface StructureBackupProvider {
}
