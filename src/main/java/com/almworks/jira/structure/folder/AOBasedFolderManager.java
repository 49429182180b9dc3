/*
 * Looks up a folder by its id in the stored FolderAO rows through the AO helper and builds a
 * Folder from the row's name and owning structure; an id with no row gives null.
 */
package com.almworks.jira.structure.folder;

import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.db.FolderAO;
import com.almworks.structure.commons.db.AOHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Folders stored as FolderAO rows; a folder's id is the row's ID.
 */
public class AOBasedFolderManager implements FolderManager {
  private final AOHelper myAO;

  public AOBasedFolderManager(AOHelper ao) {
    myAO = ao;
  }

  @Nullable
  @Override
  public Folder getFolder(long folderId) {
    // Row IDs are positive ints. Zero, negative ids and ids above Integer.MAX_VALUE give null
    // before the cast, which would otherwise wrap (2147483648 would become -2147483648).
    if (folderId <= 0 || folderId > Integer.MAX_VALUE) return null;
    FolderAO ao = myAO.get(FolderAO.class, (int) folderId);
    return ao == null ? null : new Folder(ao.getName(), ao.getOwningStructure());
  }
}
