package com.almworks.jira.structure.api.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * A structure as seen by the current user. Changes made with the setters are stored by
 * {@link #saveChanges()}.
 */
public interface Structure {
  /** @return the id, or 0 for a structure that is not stored yet */
  long getId();

  @NotNull
  String getName();

  @NotNull
  String getDescription();

  @Nullable
  ApplicationUser getOwner();

  @Nullable
  String getOwnerUserKey();

  @NotNull
  List<PermissionRule> getPermissions();

  boolean isArchived();

  /** @return true if anyone may see the structure */
  boolean isPublic();

  /** @return true if users other than the owner may see the structure */
  boolean isShared();

  @NotNull
  Structure setOwner(@Nullable ApplicationUser owner);

  @NotNull
  Structure setPermissions(@Nullable Collection<? extends PermissionRule> permissions);

  @NotNull
  Structure setArchived(boolean archived);

  @NotNull
  Structure saveChanges() throws StructureException;
}
