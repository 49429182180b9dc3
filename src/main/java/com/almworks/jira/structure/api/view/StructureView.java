package com.almworks.jira.structure.api.view;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A saved view. Changes made with the setters are stored by {@link #saveChanges()}.
 */
public interface StructureView {
  Long getId();

  String getName();

  String getDescription();

  /** @return the columns the view shows */
  @NotNull
  ViewSpecification getSpecification();

  @Nullable
  ApplicationUser getOwner();

  StructureView setOwner(@Nullable ApplicationUser owner);

  /** @return true if anyone may see the view */
  boolean isPublic();

  /** @return true if users other than the owner may see the view */
  boolean isShared();

  void saveChanges() throws StructureException;
}
