/*
 * Reads one dependency's value from the derived context and passes a non-null value to the
 * subclass's getValue. The constructor stores the dependency, and getAttributeDependencies reports
 * it as the only one. idLoader builds a subclass that skips getValue and returns the dependency's
 * value unchanged.
 */
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the value from the value of one dependency. An error of the dependency gives an
 * error; an undefined dependency gives undefined.
 */
public abstract class SimpleDerivedAttributeLoader<T, D> extends AbstractDerivedAttributeLoader<T> {
  @NotNull
  protected final AttributeSpec<D> myDependency;

  protected SimpleDerivedAttributeLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<D> dependency) {
    super(spec);
    myDependency = dependency;
  }

  /**
   * @return a loader of the spec that passes on the dependency's values as they are
   */
  @NotNull
  public static <T> AttributeLoader<T> idLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<T> dependency) {
    // This subclass overrides loadValue itself, so its getValue is never reached; error and
    // undefined values pass through as they are.
    return new SimpleDerivedAttributeLoader<T, T>(spec, dependency) {
      @NotNull
      @Override
      public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
        return context.getDependencyAttributeValue(myDependency);
      }

      @Override
      protected T getValue(@NotNull T value, @NotNull DerivedAttributeContext context) {
        return value;
      }
    };
  }

  @NotNull
  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myDependency);
  }

  @Nullable
  @Override
  public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
    // An error in the dependency yields a new error value; the dependency's own error value is not
    // returned.
    AttributeValue<D> value = context.getDependencyAttributeValue(myDependency);
    if (value.isError()) return AttributeValue.error();
    D dependencyValue = value.getValue();
    // A null dependency value yields undefined without calling getValue; getValue's result is
    // wrapped with ofNullable, so getValue may return null.
    return dependencyValue == null ? AttributeValue.undefined() : AttributeValue.ofNullable(getValue(dependencyValue, context));
  }

  /**
   * Called only with a non-null dependency value, because loadValue handles error and null before
   * calling it.
   */
  @Nullable
  protected abstract T getValue(@NotNull D value, @NotNull DerivedAttributeContext context);
}
