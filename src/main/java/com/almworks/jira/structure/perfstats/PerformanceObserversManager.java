package com.almworks.jira.structure.perfstats;

import com.almworks.jira.structure.api.perfstats.NodeInfo;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the performance reports.
 */
public class PerformanceObserversManager {
  private static final Logger logger = LoggerFactory.getLogger(PerformanceObserversManager.class);

  private PerformanceObserversManager() {}

  /**
   * Makes a node builder that logs its failure and gives an error node instead, so that one bad
   * element does not spoil the whole report.
   */
  @NotNull
  public static <T> Function<T, NodeInfo> logException(@NotNull Function<T, NodeInfo> nodeBuilder) {
    return element -> {
      try {
        return nodeBuilder.apply(element);
      } catch (RuntimeException | LinkageError e) {
        logger.warn("cannot report " + element, e);
        return NodeInfo.leaf("error: " + e);
      }
    };
  }
}
