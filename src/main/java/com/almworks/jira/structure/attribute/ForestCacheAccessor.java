package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.Nullable;

/**
 * Cache accessor keyed by forest row ids. The forest and its version describe the rows the cached
 * values belong to.
 */
interface ForestCacheAccessor extends CacheAccessor<Long> {
  /**
   * @return version of the forest in {@code getForest()}
   */
  DataVersion getForestVersion();

  /**
   * @return forest passed to all forest-wide loaders, should match the forest version, see {@code getForestVersion()}
   */
  Forest getForest();

  /**
   * @return meta-information describing how the latest forest parameters used (maxDepth and other)
   */
  @Nullable ForestGenerationMeta getForestGenerationMeta();

  /**
   * The method is meant to optimize calculation of attributes which need to
   * know whether a referred item is among the items of the forest.
   * It tries to avoid referring the forest because getting the latter can take time.
   * @return true, if the item is among the items of the forest, or
   * @return false, which means that it's a good guess that the item is not among the items of the forest.
   *  In the second case the client guarantees that the implementation will not use the forest
   *  */
  boolean isUniqueInForest(ItemIdentity item);

  /**
   * Validation data for the row cache. ItemCacheAccessor has the item-keyed counterpart.
   */
  ForestValidationMeta getValidationMeta();
}
