/*
 * Collects item types, an item class, one value function, a preload hook, context dependencies, a
 * caching strategy and trail functions, then build copies them into a BuiltLoader. The value
 * function takes either the resolved item object of the chosen class or the bare item identity,
 * and setting one kind clears the other. BuiltLoader resolves the item, records trail items in the
 * context, and returns the function's value. itemClass changes the builder's generic type, so it
 * belongs before an item-based valueFunction.
 */
package com.almworks.jira.structure.api.attribute.loader.builder;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractItemAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an item loader from functions. The value is calculated either from the item object, of
 * class I (set the class before the function), or from the item's identity (the ...II methods).
 * Without item types, items of all types are served.
 */
public class ItemAttributeLoaderBuilder<T, I> {
  @NotNull
  private final AttributeSpec<T> mySpec;
  /**
   * Null means itemType was never called, and then every item type is supported.
   */
  @Nullable
  private Set<String> myItemTypes;
  /**
   * Object.class is the default, so without itemClass the item function receives whatever object
   * the context resolves for that class.
   */
  @NotNull
  private Class<?> myItemClass = Object.class;
  /**
   * Only one of these two functions is non-null after any valueFunction call, because each setter
   * clears the other one.
   */
  private BiFunction<? super I, ? super ItemAttributeContext, AttributeValue<T>> myItemFunction;
  private BiFunction<? super ItemIdentity, ? super ItemAttributeContext, AttributeValue<T>> myIdFunction;
  private BiConsumer<? super Collection<ItemIdentity>, ? super AttributeContext> myPreload;
  /**
   * An EnumSet keeps each dependency once; valueTrail and itemTrail add TRAIL here on their own.
   */
  private final Set<AttributeContextDependency> myContextDependencies = EnumSet.noneOf(AttributeContextDependency.class);
  private AttributeCachingStrategy myCachingStrategy;
  private Function<? super T, ItemIdentity> myValueTrail;
  /**
   * Applies only on the item-object path; when an identity function is set, this function is never
   * called.
   */
  private Function<? super I, ItemIdentity> myItemTrail;

  public ItemAttributeLoaderBuilder(@NotNull AttributeSpec<T> spec) {
    mySpec = spec;
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> itemType(@NotNull String... itemTypes) {
    // The set is created on the first call, so itemType() with no names gives an empty set that
    // supports no type at all.
    if (myItemTypes == null) myItemTypes = new HashSet<>();
    myItemTypes.addAll(Arrays.asList(itemTypes));
    return this;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <X> ItemAttributeLoaderBuilder<T, X> itemClass(@NotNull Class<X> itemClass) {
    // Only the generic type of the returned reference changes; it is the same builder, and a
    // function stored earlier keeps its old parameter type.
    myItemClass = itemClass;
    return (ItemAttributeLoaderBuilder<T, X>) this;
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> valueFunction(@NotNull Function<? super I, ? extends T> function) {
    // Both the one- and two-argument variants wrap the result with ofNullable and end in
    // valueFunctionAV.
    return valueFunctionAV((item, context) -> AttributeValue.ofNullable(function.apply(item)));
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> valueFunction(@NotNull BiFunction<? super I, ? super ItemAttributeContext, ? extends T> function) {
    return valueFunctionAV((item, context) -> AttributeValue.ofNullable(function.apply(item, context)));
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> valueFunctionAV(@NotNull BiFunction<? super I, ? super ItemAttributeContext, AttributeValue<T>> function) {
    myItemFunction = function;
    // Clearing the identity function means the most recent value function call decides which path
    // loadValue takes.
    myIdFunction = null;
    return this;
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> valueFunctionII(@NotNull Function<? super ItemIdentity, ? extends T> function) {
    return valueFunctionIIAV((itemId, context) -> AttributeValue.ofNullable(function.apply(itemId)));
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> valueFunctionII(@NotNull BiFunction<? super ItemIdentity, ? super ItemAttributeContext, ? extends T> function) {
    return valueFunctionIIAV((itemId, context) -> AttributeValue.ofNullable(function.apply(itemId, context)));
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> valueFunctionIIAV(@NotNull BiFunction<? super ItemIdentity, ? super ItemAttributeContext, AttributeValue<T>> function) {
    myIdFunction = function;
    // Mirrors valueFunctionAV: the item function is cleared, so loadValue does not resolve an item
    // object.
    myItemFunction = null;
    return this;
  }

  /**
   * @see com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader#preload
   */
  @NotNull
  public ItemAttributeLoaderBuilder<T, I> preload(@NotNull BiConsumer<? super Collection<ItemIdentity>, ? super AttributeContext> preload) {
    myPreload = preload;
    return this;
  }

  /**
   * Null dependencies are ignored.
   */
  @NotNull
  public ItemAttributeLoaderBuilder<T, I> contextDependencies(@Nullable AttributeContextDependency... dependencies) {
    if (dependencies != null) {
      // Each element goes through contextDependency, which skips nulls, so a null element is
      // ignored just like a null array.
      for (AttributeContextDependency dependency : dependencies) contextDependency(dependency);
    }
    return this;
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> contextDependency(@Nullable AttributeContextDependency dependency) {
    if (dependency != null) myContextDependencies.add(dependency);
    return this;
  }

  @NotNull
  public ItemAttributeLoaderBuilder<T, I> cachingStrategy(@Nullable AttributeCachingStrategy strategy) {
    myCachingStrategy = strategy;
    return this;
  }

  /**
   * Adds to the trail the item that the function gives for a defined value.
   */
  @NotNull
  public ItemAttributeLoaderBuilder<T, I> valueTrail(@NotNull Function<? super T, ItemIdentity> trail) {
    myValueTrail = trail;
    // TRAIL is added as a context dependency, so the built loader declares that it uses the trail.
    return contextDependency(AttributeContextDependency.TRAIL);
  }

  /**
   * Adds to the trail the item that the function gives for the item object.
   */
  @NotNull
  public ItemAttributeLoaderBuilder<T, I> itemTrail(@NotNull Function<? super I, ItemIdentity> trail) {
    myItemTrail = trail;
    return contextDependency(AttributeContextDependency.TRAIL);
  }

  @NotNull
  public AttributeLoader<T> build() {
    // At least one kind of value function is required, and build throws otherwise; every other
    // setting is optional.
    if (myItemFunction == null && myIdFunction == null) throw new IllegalStateException("no value function for " + mySpec);
    // BuiltLoader copies the builder's fields, so the builder can be changed and built again
    // without affecting this loader.
    return new BuiltLoader<>(this);
  }

  private static class BuiltLoader<T, I> extends AbstractItemAttributeLoader<T> {
    private final Set<String> myItemTypes;
    private final Class<?> myItemClass;
    private final BiFunction<? super I, ? super ItemAttributeContext, AttributeValue<T>> myItemFunction;
    private final BiFunction<? super ItemIdentity, ? super ItemAttributeContext, AttributeValue<T>> myIdFunction;
    private final BiConsumer<? super Collection<ItemIdentity>, ? super AttributeContext> myPreload;
    private final Set<AttributeContextDependency> myContextDependencies;
    private final AttributeCachingStrategy myCachingStrategy;
    private final Function<? super T, ItemIdentity> myValueTrail;
    private final Function<? super I, ItemIdentity> myItemTrail;

    BuiltLoader(ItemAttributeLoaderBuilder<T, I> builder) {
      super(builder.mySpec);
      // A copy is taken, so a later itemType call on the builder does not widen this loader's
      // types; null stays null, meaning every type.
      myItemTypes = builder.myItemTypes == null ? null : new HashSet<>(builder.myItemTypes);
      myItemClass = builder.myItemClass;
      myItemFunction = builder.myItemFunction;
      myIdFunction = builder.myIdFunction;
      myPreload = builder.myPreload;
      // An empty set becomes null, so getContextDependencies reports null when no dependency was
      // added.
      myContextDependencies = builder.myContextDependencies.isEmpty() ? null : EnumSet.copyOf(builder.myContextDependencies);
      myCachingStrategy = builder.myCachingStrategy;
      myValueTrail = builder.myValueTrail;
      myItemTrail = builder.myItemTrail;
    }

    @Override
    public boolean isItemTypeSupported(@NotNull String itemType) {
      // With no type set, every type passes; otherwise only the listed names pass.
      return myItemTypes == null || myItemTypes.contains(itemType);
    }

    @Override
    public void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
      // Without a preload function, this does nothing.
      if (myPreload != null) myPreload.accept(itemIds, context);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      AttributeValue<T> value;
      // The identity path never resolves the item object, so the item trail is skipped here.
      if (myIdFunction != null) {
        value = myIdFunction.apply(itemId, context);
      } else {
        // The cast is unchecked; the object comes from the context for myItemClass, which
        // itemClass set together with the type parameter I.
        I item = (I) context.getItem(myItemClass);
        // An item that does not resolve to an object of the class gets undefined, and neither the
        // function nor any trail is applied.
        if (item == null) return AttributeValue.undefined();
        // The item trail is recorded before the value function runs, so it is added even if the
        // function later returns undefined.
        if (myItemTrail != null) addTrail(myItemTrail.apply(item), context);
        value = myItemFunction.apply(item, context);
      }
      // The value trail is applied only to a non-null, defined result; for example, an undefined
      // value from the function adds no trail.
      if (myValueTrail != null && value != null && value.isDefined()) addTrail(myValueTrail.apply(value.getValue()), context);
      return value;
    }

    private static void addTrail(@Nullable ItemIdentity item, ItemAttributeContext context) {
      // A trail function that returns null adds nothing to the context.
      if (item != null) context.addTrail(item);
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return myContextDependencies;
    }

    @Nullable
    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return myCachingStrategy;
    }
  }
}
