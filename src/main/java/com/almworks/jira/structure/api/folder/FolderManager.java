package com.almworks.jira.structure.api.folder;

import org.jetbrains.annotations.Nullable;

public interface FolderManager {
  /**
   * @return the folder, or null if there is none with the id
   */
  @Nullable
  Folder getFolder(long folderId);
}
