/*
 * Collects a spec, a set of dependency specs and a value function in a mutable Typed builder, then
 * turns them into an anonymous derived loader. The value function receives the whole derived
 * context, so it reads dependency values itself; declared dependencies only report what the loader
 * depends on. build fails if no function was set.
 */
package com.almworks.jira.structure.api.attribute.loader.builder;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a derived loader that calculates the value from the context, where it reads the values of
 * the declared dependencies: {@code new DerivedAttributeLoaderBuilder().spec(spec).dependency(d).valueFunction(...).build()}.
 */
public class DerivedAttributeLoaderBuilder {
  @NotNull
  public <T> Typed<T> spec(@NotNull AttributeSpec<T> spec) {
    return new Typed<>(spec);
  }

  /**
   * A single-use mutable builder bound to one spec type; each setter returns the same instance so
   * calls can be chained.
   */
  public static class Typed<T> {
    @NotNull
    private final AttributeSpec<T> mySpec;
    private final Set<AttributeSpec<?>> myDependencies = new LinkedHashSet<>();
    /**
     * Holds whichever function was set last; valueFunction and valueFunctionAV both store into
     * this field.
     */
    private Function<? super DerivedAttributeContext, AttributeValue<T>> myFunction;

    private Typed(@NotNull AttributeSpec<T> spec) {
      mySpec = spec;
    }

    @NotNull
    public Typed<T> dependency(@NotNull AttributeSpec<?> dependency) {
      myDependencies.add(dependency);
      return this;
    }

    @NotNull
    public Typed<T> valueFunction(@NotNull Function<? super DerivedAttributeContext, ? extends T> function) {
      // Wraps the plain result with ofNullable, so a function that returns null behaves like one
      // that returns ofNullable(null).
      return valueFunctionAV(context -> AttributeValue.ofNullable(function.apply(context)));
    }

    @NotNull
    public Typed<T> valueFunctionAV(@NotNull Function<? super DerivedAttributeContext, AttributeValue<T>> function) {
      myFunction = function;
      return this;
    }

    @NotNull
    public AttributeLoader<T> build() {
      // Calling build before any value function is set throws instead of producing a loader
      // without a value function.
      if (myFunction == null) throw new IllegalStateException("no value function for " + mySpec);
      // The function and a copy of the dependencies are captured now, so later calls on the
      // builder do not change loaders that were already built.
      Function<? super DerivedAttributeContext, AttributeValue<T>> function = myFunction;
      // An empty set becomes null, so getAttributeDependencies reports null rather than an empty
      // set.
      Set<AttributeSpec<?>> dependencies = myDependencies.isEmpty() ? null : new LinkedHashSet<>(myDependencies);
      return new AbstractDerivedAttributeLoader<T>(mySpec) {
        @Nullable
        @Override
        public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
          // The function's AttributeValue is returned as it is, including errors or undefined
          // values it decides on.
          return function.apply(context);
        }

        @Nullable
        @Override
        public Set<AttributeSpec<?>> getAttributeDependencies() {
          return dependencies;
        }
      };
    }
  }
}
