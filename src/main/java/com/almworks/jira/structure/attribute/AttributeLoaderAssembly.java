/*
 * Read-only view of an assembled loader map that, on the first call to any of the list getters,
 * orders the loader infos by a priority score and splits them into item-cache entries and forest
 * entries. The sort runs once and its results are kept; the requested and failed sets are fixed at
 * construction.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AttributeLoaderAssembly {
  private final Map<AttributeSpec<?>, AttributeLoaderInfo<?>> myLoaderMap;
  private final Set<AttributeSpec<?>> myRequestedAttributes;
  private final Set<AttributeSpec<?>> myFailedAttributeSpecs;
  private boolean myLoadersSorted;
  private List<AttributeLoaderInfo<?>> myOrderedAttributes;
  private List<AttributeLoaderInfo<?>> myItemAttributes;
  private List<AttributeLoaderInfo<?>> myForestAttributes;

  /**
   * A null requested collection becomes an empty set; otherwise the specs are copied into a
   * HashSet for contains checks.
   */
  public AttributeLoaderAssembly(Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap, @Nullable Collection<? extends AttributeSpec<?>> requestedAttributes,
      @NotNull Set<AttributeSpec<?>> failedAttributeSpecs) {
    myLoaderMap = Collections.unmodifiableMap(loaderMap);
    myRequestedAttributes =
      requestedAttributes == null
        ? Collections.emptySet()
        : Collections.unmodifiableSet(new HashSet<>(requestedAttributes));

    myFailedAttributeSpecs = Collections.unmodifiableSet(failedAttributeSpecs);
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <V> AttributeLoaderInfo<V> getLoaderInfo(AttributeSpec<V> attributeSpec) {
    AttributeLoaderInfo<?> r = myLoaderMap.get(attributeSpec);
    if (r == null) {
      throw new IllegalStateException("no attribute loader info for " + attributeSpec);
    }
    return (AttributeLoaderInfo<V>) r;
  }

  public boolean isAttributeStoredInItemCache(AttributeSpec<?> attributeSpec) {
    return getLoaderInfo(attributeSpec).isStoredInItemCache();
  }

  public boolean isAttributeRequested(@NotNull AttributeLoaderInfo<?> info) {
    return myRequestedAttributes.contains(info.getSpec());
  }

  public Set<AttributeSpec<?>> getRequestedAttributes() {
    return myRequestedAttributes;
  }

  @NotNull
  public Set<AttributeSpec<?>> getFailedAttributeSpecs() {
    return myFailedAttributeSpecs;
  }

  @NotNull
  public List<AttributeLoaderInfo<?>> getAttributes() {
    sortAttributes();
    assert myOrderedAttributes != null : this;
    return myOrderedAttributes;
  }

  @NotNull
  public List<AttributeLoaderInfo<?>> getItemAttributes() {
    sortAttributes();
    assert myItemAttributes != null : this;
    return myItemAttributes;
  }

  @NotNull
  public List<AttributeLoaderInfo<?>> getForestAttributes() {
    sortAttributes();
    assert myForestAttributes != null : this;
    return myForestAttributes;
  }

  public boolean hasForestAttributes() {
    return !getForestAttributes().isEmpty();
  }

  public boolean hasItemAttributes() {
    return !getItemAttributes().isEmpty();
  }

  /**
   * Runs once; the flag makes later calls return without sorting again.
   */
  private void sortAttributes() {
    if (myLoadersSorted) {
      return;
    }
    myLoadersSorted = true;

    rearrangeAttributes();
    // The split works because every entry stored in the item cache scores below 1000 and so sorts
    // ahead of every entry that is not; both lists are views of the same unmodifiable list.
    int split = countItemAttributes(myOrderedAttributes);
    myItemAttributes = myOrderedAttributes.subList(0, split);
    myForestAttributes = myOrderedAttributes.subList(split, myOrderedAttributes.size());
  }

  private void rearrangeAttributes() {
    ArrayList<AttributeLoaderInfo<?>> r = new ArrayList<>(myLoaderMap.values());
    r.sort((a, b) -> {
      int aScore = getSortingScore(a);
      int bScore = getSortingScore(b);
      return aScore - bScore;
    });
    myOrderedAttributes = Collections.unmodifiableList(r);
  }

  /** Numerically smaller score means higher priority */
  private int getSortingScore(AttributeLoaderInfo<?> info) {
    int r = 0;
    if (!info.isStoredInItemCache())
      r += 1000;
    if (!isAttributeRequested(info))
      r += 100;
    if (info.getCachingStrategy() == AttributeCachingStrategy.MUST_NOT || info.getCachingStrategy() == AttributeCachingStrategy.SHOULD_NOT)
      r += 10;
    return r;
  }

  /**
   * Counts the leading entries stored in the item cache, which after sorting are exactly the item
   * attributes.
   */
  private static int countItemAttributes(List<AttributeLoaderInfo<?>> attributes) {
    int i = 0;
    while (i < attributes.size() && attributes.get(i).isStoredInItemCache())
      i++;
    return i;
  }
}
