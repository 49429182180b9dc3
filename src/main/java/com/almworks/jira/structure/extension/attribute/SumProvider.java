/*
 * Serves two specs: the public sum and an internal item-values aggregate. Without distinct, the
 * sum is a tree-agnostic subtree loader that adds the dependency's collected values directly. With
 * distinct, the sum is derived from the item-values spec, whose loader builds a map from item to
 * value over the row and its subtree; because the map is keyed by item, a repeated item counts
 * once. Durations are summed as longs, numbers as doubles.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.reduce.ReducingAggregateLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the "sum" aggregate: the sum of the number or duration attribute in the "attribute"
 * parameter over the row and all rows under it. With "distinct", an item met in several of those
 * rows counts once. Other formats are converted from the sum.
 */
public class SumProvider implements AttributeLoaderProvider {
  private static final String SUM = "sum";
  /**
   * Internal attribute id: the distinct branch builds specs with it, and this provider serves them
   * back.
   */
  private static final String ITEM_VALUES = "SumProvider.ItemValues";
  @SuppressWarnings("unchecked")
  private static final ValueFormat<Map<ItemIdentity, Number>> ITEM_VALUES_FORMAT = new ValueFormat(ITEM_VALUES, Map.class);

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
    if (attributeSpec.is(ITEM_VALUES)) {
      // Reads the attribute parameter that the distinct branch below writes with setAttribute;
      // without one, no loader is made.
      AttributeSpec<Number> dependency = attributeSpec.getParams().getAttributeParameter(null);
      return dependency == null ? null : new ItemValuesLoader(attributeSpec.as(ITEM_VALUES_FORMAT), dependency);
    }
    if (!attributeSpec.is(SUM)) return null;
    AttributeSpec<Number> dependency = attributeSpec.getParams().getAttributeParameter(null);
    if (dependency == null) return null;
    ValueFormat<Number> format = dependency.getFormat();
    // Only NUMBER and DURATION dependencies are summed; a text attribute, for example, gives null
    // and so no sum loader.
    if (!ValueFormat.NUMBER.equals(format) && !ValueFormat.DURATION.equals(format)) return null;
    // The sum takes the dependency's format, not the format requested.
    AttributeSpec<Number> sumSpec = attributeSpec.as(format);
    boolean duration = ValueFormat.DURATION.equals(format);
    if (!attributeSpec.getParams().getBoolean("distinct")) {
      // The reducer sums the collected values and ignores the descendants argument.
      return TreeAgnosticLoaderSupport.createTreeAgnosticAttributeLoader(sumSpec, dependency, "subtree",
        (values, descendants) -> sum(values, duration));
    }
    // distinct is not part of this spec, which carries only the dependency.
    AttributeSpec<Map<ItemIdentity, Number>> itemValues = AttributeSpecBuilder.create(ITEM_VALUES, ITEM_VALUES_FORMAT)
      .params().setAttribute(dependency).build();
    return new SimpleDerivedAttributeLoader<Number, Map<ItemIdentity, Number>>(sumSpec, itemValues) {
      @Override
      protected Number getValue(@NotNull Map<ItemIdentity, Number> value, @NotNull DerivedAttributeContext context) {
        // For example, an item with value 3 placed under two parents appears once in the map, so
        // it adds 3, not 6.
        return sum(value.values(), duration);
      }
    };
  }

  /**
   * @return the sum of the values that are not null, a long for durations; null if there are none
   */
  @Nullable
  private static Number sum(Collection<Number> values, boolean duration) {
    // Starting from null keeps the case of no values apart from a sum of 0.
    Number sum = null;
    for (Number value : values) {
      if (value == null) continue;
      // Durations add as longs, e.g. 90000 + 3600000 = 3690000; numbers add as doubles, so 1 and 2
      // give 3.0.
      if (duration) sum = (sum == null ? 0L : sum.longValue()) + value.longValue();
      else sum = (sum == null ? 0d : sum.doubleValue()) + value.doubleValue();
    }
    return sum;
  }

  /**
   * The values of the items of the row and of the rows under it, by item.
   */
  private static class ItemValuesLoader extends ReducingAggregateLoader<Map<ItemIdentity, Number>> {
    private final AttributeSpec<Number> myDependency;

    ItemValuesLoader(AttributeSpec<Map<ItemIdentity, Number>> spec, AttributeSpec<Number> dependency) {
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
    protected AttributeValue<Map<ItemIdentity, Number>> getSelfValue(@NotNull AggregateAttributeContext context) {
      AttributeValue<Number> value = context.getDependencyAttributeValue(myDependency);
      // An error in the dependency is passed on as this aggregate's error, cast to the map spec.
      if (value.isError()) return value.cast(mySpec);
      Number number = value.isDefined() ? value.getValue() : null;
      // An undefined or null value gives an empty map, so that row's item contributes nothing.
      return AttributeValue.of(number == null ? Collections.emptyMap() : Collections.singletonMap(context.getRow().getItemId(), number));
    }

    @Override
    public Map<ItemIdentity, Number> reduce(@NotNull List<Map<ItemIdentity, Number>> children) {
      Map<ItemIdentity, Number> r = new HashMap<>();
      // Null child results are skipped; when two children hold the same item, the later child's
      // value wins.
      children.stream().filter(Objects::nonNull).forEach(r::putAll);
      return r;
    }

    @Override
    public Map<ItemIdentity, Number> merge(@NotNull Supplier<Map<ItemIdentity, Number>> own, @NotNull Supplier<Map<ItemIdentity, Number>> reduced) {
      Map<ItemIdentity, Number> r = new HashMap<>(reduced.get());
      // own is put last, so the row's own value replaces a descendant's value for the same item.
      r.putAll(own.get());
      return r;
    }
  }
}
