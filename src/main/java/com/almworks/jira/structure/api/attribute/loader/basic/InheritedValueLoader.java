package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * A row gets the value of the dependency; a row without one gets its parent's value, so values
 * pass down the tree. With forceParentValue, a defined parent's value wins over the row's own.
 */
public class InheritedValueLoader<T> extends AbstractPropagateLoader<T> {
  @NotNull
  private final AttributeSpec<T> myDependency;
  private final boolean myForceParentValue;

  public InheritedValueLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<T> dependency, boolean forceParentValue) {
    super(spec);
    myDependency = dependency;
    myForceParentValue = forceParentValue;
  }

  @NotNull
  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myDependency);
  }

  @NotNull
  @Override
  public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(@NotNull AttributeValue<T> parentValue,
    @NotNull PropagateAttributeContext.Parent context)
  {
    return (row, ctx) -> {
      AttributeValue<T> own = ctx.getDependencyAttributeValue(myDependency);
      if (parentValue.isDefined() && (myForceParentValue || !own.isDefined())) return parentValue;
      return own;
    };
  }
}
