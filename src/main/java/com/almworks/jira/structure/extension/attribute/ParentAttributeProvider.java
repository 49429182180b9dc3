package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides aggregation-parent attribute, which lets read an attribute from a parent row
 */
public class ParentAttributeProvider implements AttributeLoaderProvider {
   /**
    * The aggregation-parent attribute reads another attribute's value from an ancestor row, picked
    * by the "level" (or older "depth") parameter.
    */
   public static final String AGGREGATION_PARENT = "aggregation-parent";
   /**
    * Deprecated in favour of {@link #LEVEL}
    */
   @Deprecated public static final String DEPTH = "depth";
   public static final String LEVEL = "level";

   @Nullable
   @Override
   public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
      if (!AGGREGATION_PARENT.equals(attributeSpec.getId())) {
         return null;
      }
      SpecParams params = attributeSpec.getParams();
      // The inner attribute comes from the unnamed attribute parameter; without one this provider
      // creates no loader.
      AttributeSpec<?> inner = params.getAttributeParameter(null);
      if (inner == null) {
         return null;
      }
      // When neither "level" nor "depth" is given the depth is -1, which picks the value one step
      // above the row.
      return new ParentAttributeLoader<>(attributeSpec.as(ValueFormat.ANY), inner, Util.expectEither(params.get(LEVEL), params.get(DEPTH), Integer.class, -1));
   }

   /**
    * Depends on the "aggregation-value-path" attribute of the inner attribute, which holds the values for all the steps
    * between the given row and the root (including the super-root when depth is zero or less).
    * The selector picks one value of that path depending on the depth: a negative depth counts up from the row,
    * a non-negative depth counts down from the top.
    * As the ValuePathProvider keeps the path in the loader data, the picked value gets back its own loader data.
    */
   public static class ParentAttributeLoader<V> extends AbstractDerivedAttributeLoader<V> {
      private final int myDepth;
      private final AttributeSpec<V> myValuePathSpec;
      private final Function<AttributeValue<V>, AttributeValue<V>> mySelector;

      ParentAttributeLoader(AttributeSpec<V> spec, AttributeSpec<?> loadedAttribute, int depth) {
         super(spec);
         //noinspection unchecked
         myValuePathSpec = AttributeSpecBuilder.create("aggregation-value-path", spec.getFormat()).params().setAttribute(loadedAttribute).set("withSuperRoot", depth <= 0).build();
         myDepth = depth;
         // Depth 0 counts from the head, not the tail, so it means the top of the path rather than
         // the row itself.
         mySelector = depth >= 0 ? this::getValueFromHead : this::getValueFromTail;
      }

      @NotNull
      @Override
      public Set<AttributeSpec<?>> getAttributeDependencies() {
         return Collections.singleton(myValuePathSpec);
      }

      @Override
      public AttributeValue<V> loadValue(@NotNull DerivedAttributeContext context) {
         AttributeValue<V> list = context.getDependencyAttributeValue(myValuePathSpec);
         return mySelector.apply(list);
      }

      private AttributeValue<V> getValueFromTail(AttributeValue<V> tail) {
         assert myDepth < 0 : myDepth;
         AttributeValue<V> value = tail;
         // Each step climbs one parent: depth -2 climbs twice. If the path ends first, the result
         // is undefined.
         for (int d = myDepth; value != null && d < 0; value = getValuePathParentValue(value), d++) {
         }
         return value == null ? AttributeValue.undefined() : withOwnLoaderData(value);
      }

      private AttributeValue<V> getValueFromHead(AttributeValue<V> tail) {
         assert myDepth >= 0 : myDepth;
         ArrayList<AttributeValue<V>> backwardsList = getValuePathBackwardsList(tail);
         int size = backwardsList.size();
         // the last element of the backwards list is the top of the path:
         // for depth 0 the path includes the super-root, so 0 picks the super-root,
         // for a positive depth it doesn't, so 1 picks the top-level row and each next depth goes one step down
         int backwardsIndex = myDepth > 0 ? myDepth - 1 : myDepth;
         // Worked example: a row at level 3 without super-root gives a backwards list of size 3.
         // Depth 2 gives index 1 and position 1, the level-2 ancestor.
         int position = size - 1 - backwardsIndex;
         // A depth deeper than the row's own level falls outside the list and gives undefined.
         return position >= 0 && position < size ? withOwnLoaderData(backwardsList.get(position)) : AttributeValue.undefined();
      }

      private ArrayList<AttributeValue<V>> getValuePathBackwardsList(AttributeValue<V> tail) {
         ArrayList<AttributeValue<V>> backwardsList = new ArrayList<>(16);
         AttributeValue<V> value = tail;
         while (value != null) {
            backwardsList.add(value);
            value = getValuePathParentValue(value);
         }
         return backwardsList;
      }

      @Nullable
      private static <V> AttributeValue<V> getValuePathParentValue(@NotNull AttributeValue<V> value) {
         // A value without path loader data is treated as the end of the path.
         ValuePathProvider.PathLoaderData pathData = value.getLoaderData(ValuePathProvider.PathLoaderData.class);
         //noinspection unchecked
         return pathData != null ? (AttributeValue<V>) pathData.parentAV : null;
      }

      private static <V> AttributeValue<V> withOwnLoaderData(@NotNull AttributeValue<V> value) {
         ValuePathProvider.PathLoaderData pathData = value.getLoaderData(ValuePathProvider.PathLoaderData.class);
         // The path wrapper's data is replaced by the picked value's own loader data, so callers
         // see it as a plain value.
         return pathData != null ? value.withData(pathData.ownLoaderData) : value;
      }
   }
}
