/*
 * Gives a reducing aggregate its row's own value from one other attribute. The row's value is read
 * from the aggregate context by the dependency spec, and that spec is the only declared attribute
 * dependency. The spec and the dependency share the value type T, so the row's value needs no
 * conversion.
 */
package com.almworks.jira.structure.api.attribute.loader.reduce;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A reducing aggregate whose row value is the value of one dependency.
 */
public abstract class SingleDependencyReducingAggregateLoader<T> extends ReducingAggregateLoader<T> {
  @NotNull
  protected final AttributeSpec<T> myDependency;

  protected SingleDependencyReducingAggregateLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<T> dependency) {
    super(spec);
    myDependency = dependency;
  }

  @NotNull
  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myDependency);
  }

  @NotNull
  @Override
  protected AttributeValue<T> getSelfValue(@NotNull AggregateAttributeContext context) {
    // The value comes from the dependency that getAttributeDependencies declares, whether it is an
    // error or undefined.
    return context.getDependencyAttributeValue(myDependency);
  }
}
