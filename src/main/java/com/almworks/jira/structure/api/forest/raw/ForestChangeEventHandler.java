package com.almworks.jira.structure.api.forest.raw;

/**
 * Told by {@link ArrayForest} about the rows that a change inserts or removes.
 */
public interface ForestChangeEventHandler {
  /**
   * Called after rows were inserted at indexes [fromIndex, toIndex) of the forest.
   */
  void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest);

  /**
   * Called before the rows at indexes [fromIndex, toIndex) of the forest are removed.
   */
  void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree);
}
