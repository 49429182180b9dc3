package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Folders with long ids are stored by the FolderManager; a folder with a string id is not stored
 * anywhere, its id is the i18n key of its name.
 */
public class FolderItemType implements StructureItemType<Folder> {
  private final FolderManager myFolderManager;
  private final StructureManager myStructureManager;

  public FolderItemType(FolderManager folderManager, StructureManager structureManager) {
    myFolderManager = folderManager;
    myStructureManager = structureManager;
  }

  @Nullable
  @Override
  public Folder accessItem(@NotNull ItemIdentity itemId) {
    if (itemId.isStringId()) return new Folder(itemId.getStringId(), null);
    return itemId.isLongId() ? myFolderManager.getFolder(itemId.getLongId()) : null;
  }

  /**
   * A folder owned by a structure is visible to those who may view that structure; others to all.
   */
  @Override
  public boolean isVisible(@NotNull Folder item, @Nullable ApplicationUser user) {
    return item.getOwningStructure() == null || myStructureManager.getStructurePermission(item.getOwningStructure(), user).includes(PermissionLevel.VIEW);
  }
}
