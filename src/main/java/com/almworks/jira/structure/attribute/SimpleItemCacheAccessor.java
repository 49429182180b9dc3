/*
 * Gives attribute loading access to an item-keyed value cache. It reuses the shared accessor logic
 * of its parent and adds the item validation metadata it was built with.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.attribute.process.AttributeProcess;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class SimpleItemCacheAccessor extends AbstractCacheAccessor<ItemIdentity, ItemValueCache> implements ItemCacheAccessor
{
  private final ItemValidationMeta myMeta;

  public SimpleItemCacheAccessor(ItemValueCache cache, AttributeProcess attributeProcess,
      Collection<AttributeLoaderInfo<?>> attributes, ItemValidationMeta meta, @NotNull AttributeKeyProvider keyProvider)
  {
    super(cache, attributeProcess, attributes, keyProvider);
    myMeta = meta;
  }

  @Override
  public DataVersion getItemsVersion() {
    // The items version is read from the stored metadata on each call, so it always agrees with
    // what getValidationMeta returns.
    return myMeta.getItemsVersion();
  }

  @Override
  public ItemValidationMeta getValidationMeta() {
    return myMeta;
  }
}
