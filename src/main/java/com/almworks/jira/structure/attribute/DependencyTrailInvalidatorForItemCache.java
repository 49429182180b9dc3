/*
 * Walks attributes that have cached item-based state and recurses into their dependencies
 * depth-first. Each attribute's cache is invalidated against its dependencies' caches at one fixed
 * sequence. myProcessed makes each attribute key walked only once per instance, so a reused
 * instance skips keys it has already seen.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DependencyTrailInvalidatorForItemCache {
  private final Set<AttributeKey<?>> myProcessed = new HashSet<>();
  /**
   * Every invalidation made by this instance uses this one sequence.
   */
  private final int mySequence;
  private final FunctionE<AttributeKey<?>, CachedAttributeState.ItemBased<?>, AttributeProcessException> myStateProvider;
  @NotNull private final AttributeKeyProvider myKeyProvider;

  public DependencyTrailInvalidatorForItemCache(
    int sequence,
    FunctionE<AttributeKey<?>, CachedAttributeState.ItemBased<?>, AttributeProcessException> stateProvider,
    @NotNull AttributeKeyProvider keyProvider)
  {
    mySequence = sequence;
    myStateProvider = stateProvider;
    myKeyProvider = keyProvider;
  }

  public void process(Collection<AttributeLoaderInfo<?>> attributes) throws AttributeProcessException {
    for (AttributeLoaderInfo<?> attribute : attributes) {
      if (attribute.hasCachedState()) {
        process(attribute);
      }
    }
  }

  @Nullable
  private CachedAttributeState.ItemBased<?> process(AttributeLoaderInfo<?> attribute) throws AttributeProcessException {
    assert attribute.hasCachedState() : attribute;
    assert attribute.isStoredInItemCache() : attribute;
    AttributeKey<?> attributeKey = myKeyProvider.getAttributeKey(attribute);
    CachedAttributeState.ItemBased<?> cache = myStateProvider.apply(attributeKey);
    // The key is marked before recursing, which also ends dependency cycles; a repeat visit still
    // returns the cache for the caller to use.
    if (!myProcessed.add(attributeKey))
      return cache;
    // No cached state exists for this key, so there is nothing to invalidate and its dependencies
    // are not visited.
    if (cache == null)
      return null;
    for (AttributeLoaderInfo<?> dependency : attribute.getDependencies())
      processDependency(cache, dependency);
    return cache;
  }

  private void processDependency(@NotNull CachedAttributeState.ItemBased<?> cache, AttributeLoaderInfo<?> dependency) throws AttributeProcessException {
    if (dependency.hasCachedState()) {
      // The dependency is processed first, so its own dependencies are handled before this cache
      // is invalidated against it.
      CachedAttributeState.ItemBased<?> dependencyCache = process(dependency);
      if (dependencyCache != null)
        cache.invalidateByDependencyTrailUpdate(dependencyCache, mySequence);
    } else {
      // A cacheable attribute should only depend on cacheable ones; with assertions off such a
      // dependency is skipped.
      assert false : "cacheable " + cache.getSpec() + " depends on non-cacheable " + dependency.getSpec();
    }
  }
}
