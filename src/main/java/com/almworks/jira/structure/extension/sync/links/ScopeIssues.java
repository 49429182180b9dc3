package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * The issues that may be parents and those that may be children, each sorted and unique.
 */
public class ScopeIssues {
  @NotNull
  private final LongList myParents;
  @NotNull
  private final LongList myChildren;

  public ScopeIssues(@NotNull LongList parents, @NotNull LongList children) {
    myParents = parents;
    myChildren = children;
  }

  @NotNull
  public LongList getParents() {
    return myParents;
  }

  @NotNull
  public LongList getChildren() {
    return myChildren;
  }
}
