/*
 * Builds loaders for the "max" and "min" attributes, which pick the greatest or least value of a
 * dependency attribute under a case-insensitive total order. When the requested format matches the
 * dependency's format, MinMaxSingleLoader reduces the dependency values directly. Otherwise a
 * derived loader reads an inner pair attribute and returns its right side. That pair attribute is
 * served by MinMaxPairLoader, which compares pairs by their left side (the value in the
 * dependency's own format) and carries the right side (the dependency converted to the requested
 * format). getDependentAttribute stores the dependency, the desired spec, the function name and
 * "type" in the inner spec's params, and the second branch of createAttributeLoader reads them
 * back.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.reduce.ReducingAggregateLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api.util.TotalOrder;
import com.atlassian.fugue.Pair;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MinMaxProvider implements AttributeLoaderProvider {
  private static final String PAIR_ATTRIBUTE_ID = "MinMaxProvider.Pair";
  private static final String PAIR_FORMAT_ID = PAIR_ATTRIBUTE_ID;
  private static final String PREDICATE = "predicate";
  private static final String DESIRED = "desired";
  /**
   * Strings are compared ignoring case, so "abc" and "ABC" tie, and ties are settled by the reduce
   * lambda in ReducingLoader.
   */
  private static final TotalOrder ORDER = TotalOrder.withCaseInsensitiveStringComparison();
  /**
   * Each predicate is tested as (candidate, current best) and says whether the candidate replaces
   * it. With "max", an equal candidate replaces the best, so the later of two equal values wins.
   * With "min", an equal candidate does not replace it, so the earlier one wins.
   */
  private static final Map<String, BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper>> SUPPORTED_FUNCTIONS =
      ImmutableMap.
          <String, BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper>>builder().
          put("max", (a, b) -> TotalOrder.COMPARATOR.compare(a, b) >= 0).
          put("min", (a, b) -> TotalOrder.COMPARATOR.compare(a, b) < 0).
          build();
  /**
   * The dependency attribute must have one of these formats; any other format, or a missing
   * dependency, makes createAttributeLoader return null.
   */
  private static final Set<ValueFormat> SUPPORTED_ORDER_FORMATS = ImmutableSet.<ValueFormat>builder().add(
      ValueFormat.TEXT,
      ValueFormat.NUMBER,
      ValueFormat.DURATION,
      ValueFormat.TIME,
      ValueFormat.ORDER,
      ValueFormat.ANY)
      .build();

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
      @NotNull AttributeProviderContext context) throws StructureProviderException {
    SpecParams params = attributeSpec.getParams();
    // This is the unnamed attribute parameter, the attribute being compared. It may be null, which
    // isValidAttributeDependency rejects.
    AttributeSpec<?> comparisonFormatSpec = params.getAttributeParameter(null);
    if (isMinMaxSpec(attributeSpec)) {
      if (!isValidAttributeDependency(comparisonFormatSpec)) {
        return null;
      }
      ValueFormat<?> desiredFormat = attributeSpec.getFormat();
      // If the formats are equal, values can be reduced as they are; otherwise the comparison must
      // still happen in the dependency's format, so the work goes through the inner pair
      // attribute.
      if (comparisonFormatSpec.getFormat().equals(desiredFormat)) {
        BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper> predicate =
            SUPPORTED_FUNCTIONS.get(attributeSpec.getId());
        // The id was already found among SUPPORTED_FUNCTIONS by isMinMaxSpec, so the lookup finds
        // a predicate.
        assert predicate != null;
        return getSingleLoader(attributeSpec, comparisonFormatSpec, predicate);
      } else {
        return getInnerConvertingLoader(attributeSpec, comparisonFormatSpec);
      }
    } else if (isInnerSpec(attributeSpec)) {
      // Inner pair specs are only produced by getDependentAttribute, which sets the dependency,
      // DESIRED, PREDICATE and "type".
      @SuppressWarnings("unchecked")
      AttributeSpec<Object> desiredFormatSpec = params.getAttributeParameter(DESIRED, null);
      String predicateKey = params.getString(PREDICATE);
      boolean allParamsPresent = comparisonFormatSpec != null && desiredFormatSpec != null &&
          StringUtils.isNotEmpty(predicateKey);
      // A missing parameter, an unknown function name or a dependency in an unsupported format
      // yields no loader.
      if (!allParamsPresent || !SUPPORTED_FUNCTIONS.containsKey(predicateKey) ||
          !isValidAttributeDependency(comparisonFormatSpec)) {
        return null;
      }
      BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper> predicate =
          SUPPORTED_FUNCTIONS.get(predicateKey);
      return getInnerPairLoader(attributeSpec, comparisonFormatSpec, desiredFormatSpec, predicate);
    } else {
      return null;
    }
  }

  private <T> MinMaxPairLoader<T> getInnerPairLoader(AttributeSpec<?> pairSpec, AttributeSpec<?> comparisonFormatSpec,
      AttributeSpec<T> desiredFormatSpec,
      BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper> predicate) {
    // The pair spec is recast to the raw pair format so the loader's value type is Pair<Object,
    // T>.
    return new MinMaxPairLoader<>(pairSpec.as(comparablePairFormat()), comparisonFormatSpec,
        desiredFormatSpec, predicate);
  }

  private <T> MinMaxSingleLoader<T> getSingleLoader(AttributeSpec<T> attributeSpec,
      AttributeSpec<?> comparisonFormatSpec,
      BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper> predicate) {
    // The formats were checked equal before this call, so casting the dependency spec to the
    // attribute's format keeps the same spec under the type the loader needs.
    return new MinMaxSingleLoader<>(attributeSpec, attributeSpec.getFormat().cast(comparisonFormatSpec),
        predicate);

  }

  @NotNull
  private static <T> AttributeLoader<T> getInnerConvertingLoader(AttributeSpec<T> minMaxAttributeSpec,
      AttributeSpec<?> comparisonFormatSpec) {
    AttributeSpec<Pair<Object, T>> dependentAttribute = getDependentAttribute(minMaxAttributeSpec,
        comparisonFormatSpec);
    // Reads the reduced pair and returns its right side, the winning value already in the
    // requested format.
    return new SimpleDerivedAttributeLoader<T, Pair<Object, T>>(minMaxAttributeSpec, dependentAttribute) {
      @Override
      protected T getValue(@NotNull Pair<Object, T> value, DerivedAttributeContext context) {
        return value.right();
      }

      @Override
      public AttributeCachingStrategy getCachingStrategy() {
        return AttributeCachingStrategy.MAY;
      }
    };
  }

  static <T> AttributeSpec<Pair<Object, T>> comparablePairSpec() {
    //noinspection unchecked
    return new AttributeSpec<>(PAIR_ATTRIBUTE_ID, comparablePairFormat());
  }

  @SuppressWarnings("unchecked")
  static <T> ValueFormat<Pair<Object, T>> comparablePairFormat() {
    // The format is built from the raw Pair class, so the pair's element types are not checked at
    // run time.
    return new ValueFormat(PAIR_FORMAT_ID, Pair.class);
  }

  @SuppressWarnings("unchecked")
  private static <T> AttributeSpec<Pair<Object, T>> getDependentAttribute(AttributeSpec<T> attributeSpec,
      AttributeSpec<?> comparisonFormatSpec) {
    // DESIRED is the same dependency requested in the outer attribute's format, and PREDICATE is
    // the outer id ("max" or "min"), so the inner loader can reproduce the comparison and also
    // deliver the converted value.
    return AttributeSpecBuilder.create(comparablePairSpec())
        .params()
        .setAttribute(comparisonFormatSpec)
        .set(DESIRED, comparisonFormatSpec.as(attributeSpec.getFormat()))
        .set(PREDICATE, attributeSpec.getId())
        .set("type", attributeSpec.getParams().get("type"))
        .build();
  }

  private static boolean isInnerSpec(AttributeSpec<?> spec) {
    return spec.is(PAIR_ATTRIBUTE_ID);
  }

  private static boolean isMinMaxSpec(AttributeSpec<?> spec) {
    return SUPPORTED_FUNCTIONS.containsKey(spec.getId());
  }

  /**
   * Null-safe check used by both branches of createAttributeLoader.
   */
  private static boolean isValidAttributeDependency(AttributeSpec<?> spec) {
    return spec != null && SUPPORTED_ORDER_FORMATS.contains(spec.getFormat());
  }

  /**
   * Shared reduction for both loaders: subclasses decide how a value is wrapped for comparison and
   * what payload is returned.
   */
  private static abstract class ReducingLoader<T> extends ReducingAggregateLoader<T> {
    private final BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper> myPredicate;

    public ReducingLoader(AttributeSpec<T> spec,
        BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper> predicate) {
      super(spec);
      myPredicate = predicate;
    }

    @Nullable
    private T reduce(@NotNull Stream<T> stream) {
      // Nulls are dropped before wrapping. Example with "max" over 5, 9, 2: 9 replaces 5 because
      // test(9, 5) holds; 2 does not replace 9 because test(2, 9) fails; the result is 9.
      TotalOrder.PayloadWrapper<T> result = stream.filter(Objects::nonNull)
          .map(this::wrap)
          .reduce((a, b) -> a != null && !myPredicate.test(b, a) ? a : b)
          .orElse(null);
      // An empty stream, or one holding only nulls, gives null.
      if (result == null) {
        return null;
      } else {
        return result.getPayload();
      }
    }

    @Nullable
    public T reduce(@NotNull List<T> list) {
      return reduce(list.stream());
    }

    @Nullable
    public T merge(Supplier<T> self, List<T> list) {
      // The row's own value comes first in the stream, so on a "min" tie it beats the listed
      // values, while on a "max" tie a later listed value wins.
      return reduce(Stream.concat(Stream.of(self.get()), list.stream()));
    }

    @Nullable
    public T merge(@NotNull Supplier<T> self, @NotNull Supplier<T> reduced) {
      // Combines the row's own value with an already reduced value, using the same tie rule as the
      // list form.
      return reduce(Stream.of(self, reduced).map(Supplier::get));
    }

    /**
     * Returns null for a null payload and otherwise a wrapper that is ordered by some key and
     * returns the payload.
     */
    @Nullable
    protected abstract TotalOrder.PayloadWrapper<T> wrap(@Nullable T payload);
  }

  /**
   * Reduces pairs of (value in the dependency's format, value in the requested format), so the
   * comparison never uses the converted value.
   */
  static class MinMaxPairLoader<T> extends ReducingLoader<Pair<Object, T>> {
    private final AttributeSpec<?> myComparisonFormatSpec;
    private final AttributeSpec<T> myDesiredFormatSpec;

    public MinMaxPairLoader(AttributeSpec<Pair<Object, T>> spec, AttributeSpec<?> comparisonFormatSpec,
        AttributeSpec<T> desiredFormatSpec,
        BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper> predicate) {
      super(spec, predicate);
      myComparisonFormatSpec = comparisonFormatSpec;
      myDesiredFormatSpec = desiredFormatSpec;
    }


    @NotNull
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      return ImmutableSet.of(myComparisonFormatSpec, myDesiredFormatSpec);
    }

    @NotNull
    protected AttributeValue<Pair<Object, T>> getSelfValue(AggregateAttributeContext context) {
      // Both dependency values are needed; if either is null, the row contributes an undefined
      // value instead of a half-filled pair.
      Object comparisonFormatValue = context.getDependencyValue(myComparisonFormatSpec);
      T desiredFormatValue = context.getDependencyValue(myDesiredFormatSpec);
      if (comparisonFormatValue != null && desiredFormatValue != null) {
        return AttributeValue.of(Pair.pair(comparisonFormatValue, desiredFormatValue));
      }
      return AttributeValue.undefined();
    }

    @Override
    protected TotalOrder.PayloadWrapper<Pair<Object, T>> wrap(@Nullable Pair<Object, T> value) {
      if (value == null) {
        return null;
      } else {
        // The pair is ordered by its left side but kept whole as the payload, so the winner's
        // right side survives the reduction.
        return ORDER.wrap(value.left(), value);
      }
    }
  }

  /**
   * Used when no conversion is needed: the dependency's value is both the sort key and the result.
   */
  final static class MinMaxSingleLoader<T> extends ReducingLoader<T> {
    private final AttributeSpec<T> myComparisonFormatSpec;

    protected MinMaxSingleLoader(AttributeSpec<T> spec, AttributeSpec<T> comparisonFormatSpec,
        BiPredicate<TotalOrder.ValueWrapper, TotalOrder.ValueWrapper> predicate) {
      super(spec, predicate);
      myComparisonFormatSpec = comparisonFormatSpec;
    }

    @NotNull
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      return Collections.singleton(myComparisonFormatSpec);
    }

    @NotNull
    protected AttributeValue<T> getSelfValue(AggregateAttributeContext context) {
      // The dependency's value is passed through as is, including undefined or error values.
      return context.getDependencyAttributeValue(myComparisonFormatSpec);
    }

    @Nullable
    @Override
    protected TotalOrder.PayloadWrapper<T> wrap(@Nullable T value) {
      if (value == null) {
        return null;
      } else {
        return ORDER.wrap(value, value);
      }
    }
  }
}
