/*
 * Gives attribute loading access to a forest-keyed value cache, with row ids as keys, bound to one
 * cache snapshot. The forest, its versions and the validation metadata all come straight from that
 * snapshot. The per-item uniqueness check is built lazily from the cache's item counts for the
 * snapshot's forest and version.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

class SnapshotCacheAccessor extends AbstractCacheAccessor<Long, ForestValueCache> implements ForestCacheAccessor {
  private final CacheSnapshotState mySnapshot;
  /**
   * Null until the first uniqueness check, then reused for every later one.
   */
  private Function<ItemIdentity, Boolean> myItemUniqueFunction;

  public SnapshotCacheAccessor(ForestValueCache cache, AttributeProcess attributeProcess,
      Collection<AttributeLoaderInfo<?>> attributes, CacheSnapshotState snapshot, @NotNull AttributeKeyProvider keyProvider)
  {
    super(cache, attributeProcess, attributes, keyProvider);
    mySnapshot = snapshot;
  }

  @Override
  public DataVersion getForestVersion() {
    return mySnapshot.getForestVersion();
  }

  @Override
  public Forest getForest() {
    return mySnapshot.getForest();
  }

  @Override
  public ForestGenerationMeta getForestGenerationMeta() {
    return mySnapshot.getForestGenerationMeta();
  }

  @Override
  public boolean isUniqueInForest(ItemIdentity itemId) {
    // Reading the field once into a local means the method applies exactly the function it checked
    // or just built.
    Function<ItemIdentity, Boolean> itemUniqueFunction = myItemUniqueFunction;
    if (itemUniqueFunction == null) {
      myItemUniqueFunction =
          itemUniqueFunction = cache().getItemCounts().getItemUniqueFunction(mySnapshot.getForest(), mySnapshot.getForestVersion());
    }
    return itemUniqueFunction.apply(itemId);
  }

  @Override
  public ForestValidationMeta getValidationMeta() {
    return mySnapshot.getValidationMeta();
  }
}
