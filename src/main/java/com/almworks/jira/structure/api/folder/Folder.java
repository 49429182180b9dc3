package com.almworks.jira.structure.api.folder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A folder item: a named row for grouping, possibly owned by a structure.
 */
public final class Folder {
  @NotNull
  private final String myName;
  @Nullable
  private final Long myOwningStructure;

  public Folder(@NotNull String name, @Nullable Long owningStructure) {
    myName = name;
    myOwningStructure = owningStructure;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  @Override
  public String toString() {
    return "Folder[" + myName + "]";
  }
}
