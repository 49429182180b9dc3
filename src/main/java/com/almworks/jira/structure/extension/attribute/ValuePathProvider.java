/*
 * Provides the "aggregation-value-path" propagate attribute. It passes an inner attribute's value
 * down the tree and attaches to each row a link to its parent's value of this same attribute.
 * createSpec builds such a spec around a given inner spec, and createAttributeLoader unwraps that
 * inner spec into a ValuePathLoader. For each parent, the loader returns a function that gives
 * each child its inner value, with the loader data replaced by a PathLoaderData holding the inner
 * loader data and the parent's value. The link is cut at the top node: a missing parent or, unless
 * withSuperRoot is set, the row with id -1.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractPropagateLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.SpecParams;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValuePathProvider implements AttributeLoaderProvider {
  public static final String AGGREGATION_VALUE_PATH = "aggregation-value-path";
  public static final String WITH_SUPER_ROOT = "withSuperRoot";

  /**
   * The given parameters go into the spec, and the dependant spec is stored as its attribute
   * parameter, which createAttributeLoader reads back.
   */
  public static AttributeSpec<Object> createSpec(AttributeSpec<?> dependantSpec,
    Map<String, Object> parameters)
  {
    return AttributeSpecBuilder.create(AGGREGATION_VALUE_PATH, ValueFormat.ANY,
      parameters)
      .params()
        .setAttribute(dependantSpec)
      .build();
  }

  @Nullable
  @Override
  public AttributeLoader<?>
  createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    if (!AGGREGATION_VALUE_PATH.equals(attributeSpec.getId()))
      return null;

    SpecParams params = attributeSpec.getParams();
    AttributeSpec<?> inner = params.getAttributeParameter(ValueFormat.ANY);
    // A spec without an inner attribute is not handled.
    if (inner == null)
      return null;

    // Both specs are viewed as ANY so the loader can return the inner value unchanged under the
    // same type T.
    return new ValuePathLoader<>(attributeSpec.as(ValueFormat.ANY), inner.as(ValueFormat.ANY));
  }

  private static class ValuePathLoader<T> extends AbstractPropagateLoader<T> {
    private final AttributeSpec<T> myInnerSpec;
    private final boolean myWithSuperRoot;

    ValuePathLoader(AttributeSpec<T> spec, AttributeSpec<T> innerSpec) {
      super(spec);
      myInnerSpec = innerSpec;
      // Read once when the loader is built, so one loader instance always treats the super root
      // the same way.
      myWithSuperRoot = spec.getParams().getBoolean(WITH_SUPER_ROOT);
    }

    @NotNull
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      return Collections.singleton(myInnerSpec);
    }

    @Nullable
    public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(
      @NotNull AttributeValue<T> parentValue, @NotNull PropagateAttributeContext.Parent context)
    {
      StructureRow parent = context.getParent();
      // For example, when the parent has row id -1 and withSuperRoot is false, topNode is true and
      // the children get a null parentAV, so their path starts at them; with withSuperRoot true,
      // only a missing parent ends the path.
      boolean topNode = parent == null || (!myWithSuperRoot && parent.getRowId() == -1);
      return (row, ctx) -> {
        AttributeValue<T> value = ctx.getDependencyAttributeValue(myInnerSpec);
        // The inner loader data is kept inside PathLoaderData because withData replaces whatever
        // data the value carried.
        Object ownData = value.getLoaderData(Object.class);
        // parentValue is captured once per parent and shared by every child row the function is
        // applied to.
        AttributeValue<T> parentAV = topNode ? null : parentValue;
        return value.withData(new PathLoaderData(ownData, parentAV));
      };
    }

    public boolean isLoadingSuperRoot() {
      return myWithSuperRoot;
    }

  }

  /**
   * Pairs a row's own inner loader data with the parent's value of the path attribute; parentAV is
   * null for children of the top node.
   */
  public static class PathLoaderData {
    @Nullable public final Object ownLoaderData;
    @Nullable public final AttributeValue<?> parentAV;

    public PathLoaderData(@Nullable Object ownLoaderData, @Nullable AttributeValue<?> parentAV) {
      this.ownLoaderData = ownLoaderData;
      this.parentAV = parentAV;
    }
  }
}
