/*
 * Immutable pair returned by item cache validation: the item data version that was validated to,
 * and the calculation sequence drawn for that validation.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.pull.DataVersion;

public class ItemValidationMeta {
  private final DataVersion myCacheSequence;
  private final DataVersion myItemsVersion;

  public ItemValidationMeta(DataVersion itemsVersion, DataVersion cacheSequence) {
    myItemsVersion = itemsVersion;
    myCacheSequence = cacheSequence;
  }

  public DataVersion getItemsVersion() {
    return myItemsVersion;
  }

  public DataVersion getCacheSequence() {
    return myCacheSequence;
  }
}
