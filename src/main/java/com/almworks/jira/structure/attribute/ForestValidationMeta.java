package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.ValuesMeta;
import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * The item and forest versions the caches were validated to for a request, with the sequence
 * numbers the item cache and the row cache took during that validation.
 */
public class ForestValidationMeta implements ValuesMeta {
  private final DataVersion myItemsVersion;
  private final DataVersion myForestVersion;
  private final DataVersion myItemCacheSequence;
  private final DataVersion myForestCacheSequence;

  public ForestValidationMeta(DataVersion itemsVersion, DataVersion forestVersion, DataVersion itemCacheSequence,
    DataVersion forestCacheSequence)
  {
    myItemsVersion = itemsVersion;
    myForestVersion = forestVersion;
    myItemCacheSequence = itemCacheSequence;
    myForestCacheSequence = forestCacheSequence;
  }

  @NotNull
  @Override
  public DataVersion getItemsVersion() {
    return myItemsVersion;
  }

  @NotNull
  @Override
  public DataVersion getForestVersion() {
    return myForestVersion;
  }

  public DataVersion getItemCacheSequence() {
    return myItemCacheSequence;
  }

  public DataVersion getForestCacheSequence() {
    return myForestCacheSequence;
  }
}
