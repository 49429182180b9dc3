/*
 * Builds an immutable tree of titled nodes for diagnostic output. leaf makes a node with no
 * children, and both branch forms copy the given children into an unmodifiable list. toString
 * prints the title followed by the child list, recursing through each child's toString.
 */
package com.almworks.jira.structure.api.perfstats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a diagnostic information tree: a title and child nodes.
 */
public final class NodeInfo {
  @NotNull
  private final String myTitle;
  @NotNull
  private final List<NodeInfo> myNodes;

  private NodeInfo(@NotNull String title, @NotNull List<NodeInfo> nodes) {
    myTitle = title;
    myNodes = nodes;
  }

  @NotNull
  public static NodeInfo leaf(@NotNull String title) {
    return new NodeInfo(title, Collections.emptyList());
  }

  @NotNull
  public static NodeInfo branch(@NotNull String title, @NotNull Collection<NodeInfo> nodes) {
    // Copying means later changes to the caller's collection do not alter the node.
    return new NodeInfo(title, Collections.unmodifiableList(new ArrayList<>(nodes)));
  }

  @NotNull
  public static NodeInfo branch(@NotNull String title, @NotNull NodeInfo... nodes) {
    return branch(title, Arrays.asList(nodes));
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  @NotNull
  public List<NodeInfo> getNodes() {
    return myNodes;
  }

  @Override
  public String toString() {
    // A leaf prints only its title; a branch "a" with leaves "b" and "c" prints a[b, c].
    return myNodes.isEmpty() ? myTitle : myTitle + myNodes;
  }
}
