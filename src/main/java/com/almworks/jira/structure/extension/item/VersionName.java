package com.almworks.jira.structure.extension.item;

import org.jetbrains.annotations.NotNull;

/**
 * A version name as an item: all versions of that name, in whatever projects.
 */
public final class VersionName {
  @NotNull
  private final String myName;

  public VersionName(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VersionName && ((VersionName) o).myName.equals(myName);
  }

  @Override
  public int hashCode() {
    return myName.hashCode();
  }

  @Override
  public String toString() {
    return myName;
  }
}
