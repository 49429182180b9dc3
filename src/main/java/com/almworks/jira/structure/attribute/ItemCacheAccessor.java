package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;

/**
 * Item-keyed cache access, with the items data version and item validation metadata.
 */
public interface ItemCacheAccessor extends CacheAccessor<ItemIdentity> {
  DataVersion getItemsVersion();

  ItemValidationMeta getValidationMeta();
}
