/*
 * Collects a value function, context dependencies and a yieldOnNull flag for one target spec and
 * one dependency spec, then build returns an anonymous SimpleDerivedAttributeLoader. The built
 * loader keeps the base class's handling of error and null dependency values, unless yieldOnNull
 * is set, in which case the function also receives null. Settings are copied at build time, so
 * later builder calls do not reach loaders already built.
 */
package com.almworks.jira.structure.api.attribute.loader.builder;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a loader that calculates the value from the value of one dependency, see
 * {@link SimpleDerivedAttributeLoader}.
 */
public class SimpleDerivedAttributeLoaderBuilder<T, D> {
  @NotNull
  private final AttributeSpec<T> mySpec;
  @NotNull
  private final AttributeSpec<D> myDependency;
  private BiFunction<? super D, ? super DerivedAttributeContext, ? extends T> myFunction;
  /**
   * Null and empty mean different things: null is reported as null by the built loader, while an
   * empty set is reported as an empty set.
   */
  @Nullable
  private Set<AttributeContextDependency> myContextDependencies;
  /**
   * False by default, so undefined dependency values give undefined without calling the function.
   */
  private boolean myYieldOnNull;

  public SimpleDerivedAttributeLoaderBuilder(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<D> dependency) {
    mySpec = spec;
    myDependency = dependency;
  }

  @NotNull
  public SimpleDerivedAttributeLoaderBuilder<T, D> valueFunction(@NotNull Function<? super D, ? extends T> function) {
    // The one-argument function is adapted to the two-argument form, which ignores the context.
    return valueFunction((value, context) -> function.apply(value));
  }

  @NotNull
  public SimpleDerivedAttributeLoaderBuilder<T, D> valueFunction(@NotNull BiFunction<? super D, ? super DerivedAttributeContext, ? extends T> function) {
    // A later call replaces the earlier function; only one function is kept.
    myFunction = function;
    return this;
  }

  /**
   * Null dependencies are ignored.
   */
  @NotNull
  public SimpleDerivedAttributeLoaderBuilder<T, D> contextDependencies(@Nullable AttributeContextDependency... dependencies) {
    // Even a call with no arguments turns null into an empty set, so the loader then reports no
    // dependencies rather than null.
    if (myContextDependencies == null) myContextDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    if (dependencies != null) {
      for (AttributeContextDependency dependency : dependencies) {
        if (dependency != null) myContextDependencies.add(dependency);
      }
    }
    return this;
  }

  @NotNull
  public SimpleDerivedAttributeLoaderBuilder<T, D> noContextDependencies() {
    // Replaces any dependencies added earlier with an empty set, unlike contextDependencies, which
    // adds to the set.
    myContextDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    return this;
  }

  /**
   * @param yieldOnNull if true, the function is called with null for an undefined dependency too
   */
  @NotNull
  public SimpleDerivedAttributeLoaderBuilder<T, D> yieldOnNull(boolean yieldOnNull) {
    // Only the last call counts; the flag is read once, at build time.
    myYieldOnNull = yieldOnNull;
    return this;
  }

  @NotNull
  public SimpleDerivedAttributeLoader<T, D> build() {
    // Building without a value function throws.
    if (myFunction == null) throw new IllegalStateException("no value function for " + mySpec);
    BiFunction<? super D, ? super DerivedAttributeContext, ? extends T> function = myFunction;
    // EnumSet.copyOf accepts an empty EnumSet, so an empty set stays an empty set and null stays
    // null.
    Set<AttributeContextDependency> contextDependencies = myContextDependencies == null ? null : EnumSet.copyOf(myContextDependencies);
    boolean yieldOnNull = myYieldOnNull;
    return new SimpleDerivedAttributeLoader<T, D>(mySpec, myDependency) {
      @Nullable
      @Override
      public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
        AttributeValue<D> value = context.getDependencyAttributeValue(myDependency);
        // With yieldOnNull, a dependency that is not an error but holds null calls the function
        // with null; for example, an undefined dependency and a function that returns 0 give a
        // value of 0, not undefined.
        if (yieldOnNull && !value.isError() && value.getValue() == null) {
          return AttributeValue.ofNullable(function.apply(null, context));
        }
        // Errors, and all cases without yieldOnNull, go through the base loadValue, which reads
        // the dependency value again.
        return super.loadValue(context);
      }

      @Nullable
      @Override
      protected T getValue(@NotNull D value, @NotNull DerivedAttributeContext context) {
        // The base class calls this only with a non-null value, so null reaches the function only
        // through the yieldOnNull branch above.
        return function.apply(value, context);
      }

      @Nullable
      @Override
      public Set<AttributeContextDependency> getContextDependencies() {
        // Returns the copy captured at build time: null if context dependencies were never set,
        // otherwise the set.
        return contextDependencies;
      }
    };
  }
}
