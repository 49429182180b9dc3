/*
 * Merges several loaders of one attribute spec into a single loader that tries its parts in list
 * order and returns the first non-null value. The static create method checks each loader,
 * classifies it with LoaderType and picks a subclass from the set of types it found. Item is
 * chosen for item loaders only, Derived for derived loaders only, and SingleRow for any mix of
 * item, derived and single-row loaders. The base methods join the parts' attribute and context
 * dependencies, caching strategies and global trails, so the composite declares everything its
 * parts declare. Item and SingleRow share preloadItems, which gives each item loader only the
 * items whose type it supports.
 */
package com.almworks.jira.structure.api.attribute.loader.composition;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractAttributeLoader;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Several loaders of one spec acting as one: a value comes from the first loader, in order, that
 * gives one (a non-null result). Item and derived loaders combine among themselves; together with
 * single-row loaders they combine into a single-row loader. Other loader types do not combine.
 */
public abstract class CompositeAttributeLoader<T> extends AbstractAttributeLoader<T> {
  /**
   * These are the types SingleRow can drive. Item and derived parts are called with the row's
   * SingleRowAttributeContext, which the code passes where an ItemAttributeContext or
   * DerivedAttributeContext is expected. Aggregate, propagate and scanning types are absent, so
   * any mix that includes them makes create throw.
   */
  private static final Set<LoaderType> ROW_COMPOSABLE = EnumSet.of(LoaderType.ITEM, LoaderType.DERIVED, LoaderType.SINGLE_ROW);

  /**
   * Holds the parts in priority order, and create passes an unmodifiable copy. The subclasses cast
   * the elements to their own loader interface without checking, which holds only because create
   * has already checked the types.
   */
  @NotNull
  protected final List<AttributeLoader<T>> myLoaders;

  /**
   * Being private, it can only be reached by the nested subclasses, and those are only built by
   * create.
   */
  private CompositeAttributeLoader(@NotNull AttributeSpec<T> spec, @NotNull List<AttributeLoader<T>> loaders) {
    super(spec);
    myLoaders = loaders;
  }

  /**
   * @return the only loader, or a composite of the loaders
   * @throws IllegalArgumentException if there are no loaders, a loader is of another spec, or the
   * loader types do not combine
   */
  @NotNull
  public static <T> AttributeLoader<T> create(@NotNull AttributeSpec<T> spec, @NotNull List<? extends AttributeLoader<T>> loaders) {
    // An empty list is rejected because there would be neither a single loader to return nor a
    // part to delegate to.
    if (loaders.isEmpty()) throw new IllegalArgumentException("no loaders");
    Set<LoaderType> types = EnumSet.noneOf(LoaderType.class);
    for (AttributeLoader<T> loader : loaders) {
      // A loader of a different spec is rejected before any composite is built.
      if (!spec.equals(loader.getAttributeSpec())) throw new IllegalArgumentException(loader + " is not a loader of " + spec);
      LoaderType type = LoaderType.getType(loader);
      // A loader that implements none of the six loader interfaces has no type and cannot be
      // placed in any composite.
      if (type == null) throw new IllegalArgumentException("unknown loader type: " + loader);
      // Types are collected in a set, so three item loaders yield just {ITEM}.
      types.add(type);
    }
    // This check comes after the validation loop, so a lone loader is still checked for its spec
    // and type, but it is returned as is without a wrapper.
    if (loaders.size() == 1) return loaders.get(0);
    // The copy keeps later changes to the caller's list from reaching the composite.
    List<AttributeLoader<T>> list = Collections.unmodifiableList(new ArrayList<>(loaders));
    // Example: {ITEM} gives Item and {DERIVED} gives Derived. Both {ITEM, DERIVED} and {ITEM,
    // SINGLE_ROW} fail the exact-match tests and fall through to SingleRow. {ITEM, AGGREGATE}
    // reaches the throw.
    if (types.equals(EnumSet.of(LoaderType.ITEM))) return new Item<>(spec, list);
    if (types.equals(EnumSet.of(LoaderType.DERIVED))) return new Derived<>(spec, list);
    if (ROW_COMPOSABLE.containsAll(types)) return new SingleRow<>(spec, list);
    throw new IllegalArgumentException("cannot combine loaders of types " + types);
  }

  /**
   * @return the classes of the loaders that make up the loader, or the loader's own class
   */
  @NotNull
  public static List<Class<?>> getLoaderClasses(@NotNull AttributeLoader<?> loader) {
    // The recursion flattens nested composites. For example, a composite of A and composite(B, C)
    // yields the classes of A, B and C in that order.
    if (!(loader instanceof CompositeAttributeLoader)) return Collections.singletonList(loader.getClass());
    List<Class<?>> r = new ArrayList<>();
    for (AttributeLoader<?> part : ((CompositeAttributeLoader<?>) loader).myLoaders) {
      r.addAll(getLoaderClasses(part));
    }
    return r;
  }

  @Nullable
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    // A LinkedHashSet keeps the order in which specs are first seen and drops a spec that several
    // parts declare.
    Set<AttributeSpec<?>> r = new LinkedHashSet<>();
    for (AttributeLoader<T> loader : myLoaders) {
      Set<? extends AttributeSpec<?>> dependencies = loader.getAttributeDependencies();
      if (dependencies != null) r.addAll(dependencies);
    }
    // Returns null when no part declares a dependency, in line with the nullable contract, rather
    // than an empty set.
    return r.isEmpty() ? null : r;
  }

  @Nullable
  @Override
  public Set<AttributeContextDependency> getContextDependencies() {
    // Builds the same kind of union as the attribute dependencies, in an EnumSet, and also returns
    // null when it is empty.
    Set<AttributeContextDependency> r = EnumSet.noneOf(AttributeContextDependency.class);
    for (AttributeLoader<T> loader : myLoaders) {
      Set<AttributeContextDependency> dependencies = loader.getContextDependencies();
      if (dependencies != null) r.addAll(dependencies);
    }
    return r.isEmpty() ? null : r;
  }

  /**
   * @return the least caching strategy of the loaders
   */
  @Nullable
  @Override
  public AttributeCachingStrategy getCachingStrategy() {
    AttributeCachingStrategy r = null;
    for (AttributeLoader<T> loader : myLoaders) {
      AttributeCachingStrategy strategy = loader.getCachingStrategy();
      // Keeps the strategy that compares greatest among the non-null ones. Parts that return null
      // are ignored, and if every part returns null the result is null.
      if (strategy != null && (r == null || strategy.compareTo(r) > 0)) r = strategy;
    }
    return r;
  }

  @Nullable
  @Override
  public TrailItemSet getGlobalTrail() {
    TrailItemSet r = null;
    for (AttributeLoader<T> loader : myLoaders) {
      TrailItemSet trail = loader.getGlobalTrail();
      // The first non-null trail is used as is, and each later one is joined by union. The result
      // is null only if no part has a trail.
      if (trail != null) r = r == null ? trail : r.union(trail);
    }
    return r;
  }

  @Override
  public String toString() {
    return "composite(" + mySpec + ")" + myLoaders;
  }

  private static class Item<T> extends CompositeAttributeLoader<T> implements ItemAttributeLoader<T> {
    Item(AttributeSpec<T> spec, List<AttributeLoader<T>> loaders) {
      super(spec, loaders);
    }

    @Override
    public boolean isItemTypeSupported(@NotNull String itemType) {
      // An item type is supported if at least one part supports it.
      return myLoaders.stream().anyMatch(loader -> ((ItemAttributeLoader<T>) loader).isItemTypeSupported(itemType));
    }

    @Override
    public void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
      preloadItems(myLoaders, itemIds, context);
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      for (AttributeLoader<T> loader : myLoaders) {
        ItemAttributeLoader<T> itemLoader = (ItemAttributeLoader<T>) loader;
        // A part is never asked about an item type it does not support. Skipping it gives the next
        // part its chance.
        if (!itemLoader.isItemTypeSupported(itemId.getItemType())) continue;
        AttributeValue<T> value = itemLoader.loadValue(itemId, context);
        if (value != null) return value;
      }
      return null;
    }
  }

  private static class Derived<T> extends CompositeAttributeLoader<T> implements DerivedAttributeLoader<T> {
    Derived(AttributeSpec<T> spec, List<AttributeLoader<T>> loaders) {
      super(spec, loaders);
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
      for (AttributeLoader<T> loader : myLoaders) {
        // Every part receives the same context, and the first non-null value wins.
        AttributeValue<T> value = ((DerivedAttributeLoader<T>) loader).loadValue(context);
        if (value != null) return value;
      }
      return null;
    }
  }

  private static class SingleRow<T> extends CompositeAttributeLoader<T> implements SingleRowAttributeLoader<T> {
    SingleRow(AttributeSpec<T> spec, List<AttributeLoader<T>> loaders) {
      super(spec, loaders);
    }

    @Override
    public boolean isWholeForestDependent() {
      // Parts that are not RowAttributeLoader instances are treated as not depending on the whole
      // forest.
      return myLoaders.stream().anyMatch(loader -> loader instanceof RowAttributeLoader && ((RowAttributeLoader<T>) loader).isWholeForestDependent());
    }

    @Override
    public void preload(@NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context) {
      // Row ids are mapped to their items. The LinkedHashSet collapses rows that show the same
      // item, so each item is passed to the item parts once.
      Set<ItemIdentity> items = new LinkedHashSet<>();
      for (LongIterator it : rowIds) {
        items.add(forest.getRow(it.value()).getItemId());
      }
      // Item parts are preloaded first with the items. Single-row parts then get the original row
      // ids. Derived parts get no preload here.
      preloadItems(myLoaders, items, context);
      for (AttributeLoader<T> loader : myLoaders) {
        if (loader instanceof SingleRowAttributeLoader) ((SingleRowAttributeLoader<T>) loader).preload(rowIds, forest, context);
      }
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      ItemIdentity itemId = row.getItemId();
      for (AttributeLoader<T> loader : myLoaders) {
        AttributeValue<T> value = null;
        // The last branch casts to ItemAttributeLoader without a check, which relies on create
        // admitting only item, derived and single-row parts.
        if (loader instanceof SingleRowAttributeLoader) {
          value = ((SingleRowAttributeLoader<T>) loader).loadValue(row, context);
        } else if (loader instanceof DerivedAttributeLoader) {
          value = ((DerivedAttributeLoader<T>) loader).loadValue(context);
        } else if (((ItemAttributeLoader<T>) loader).isItemTypeSupported(itemId.getItemType())) {
          value = ((ItemAttributeLoader<T>) loader).loadValue(itemId, context);
        }
        if (value != null) return value;
      }
      return null;
    }
  }

  /**
   * Preloads the item loaders, each with the items of the types it supports.
   */
  private static <T> void preloadItems(List<AttributeLoader<T>> loaders, Collection<ItemIdentity> itemIds, AttributeContext context) {
    for (AttributeLoader<T> loader : loaders) {
      if (!(loader instanceof ItemAttributeLoader)) continue;
      ItemAttributeLoader<T> itemLoader = (ItemAttributeLoader<T>) loader;
      // Example: for items of types A, A and B, a loader that supports only A receives the two A
      // items.
      List<ItemIdentity> supported = itemIds.stream()
        .filter(itemId -> itemLoader.isItemTypeSupported(itemId.getItemType()))
        .collect(Collectors.toList());
      // An item loader that supports none of the items is not called at all.
      if (!supported.isEmpty()) itemLoader.preload(supported, context);
    }
  }
}
