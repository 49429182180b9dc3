package com.almworks.jira.structure.attribute;

/**
 * Hears of cached values being created and being used in another generation.
 */
public interface ValueCacheListener {
  void onNewCachedValue(int generation);

  void onCachedValueGenerationChange(int oldGeneration, int newGeneration);
}
