package com.almworks.jira.structure.api.perfstats;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * An extension that contributes a tree of diagnostic information to the performance log.
 */
public interface PerformanceLogProvider {
  @NotNull
  NodeInfo getLogs();

  /**
   * @return a leaf for each object, titled with its string form
   */
  @NotNull
  static List<NodeInfo> objectsToLeaves(@NotNull Collection<?> objects) {
    return objects.stream().map(o -> NodeInfo.leaf(String.valueOf(o))).collect(Collectors.toList());
  }
}
