package com.almworks.jira.structure.api.attribute.loader.reduce;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractAggregateLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An aggregate that reduces the children's values and merges the result with the row's own value.
 * Undefined children are skipped; an error of the row or of a child gives an error.
 */
public abstract class ReducingAggregateLoader<T> extends AbstractAggregateLoader<T> {
  protected ReducingAggregateLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
  }

  /**
   * @return the row's own value
   */
  @NotNull
  protected abstract AttributeValue<T> getSelfValue(@NotNull AggregateAttributeContext context);

  /**
   * @param children defined values of the children
   */
  @Nullable
  public abstract T reduce(@NotNull List<T> children);

  /**
   * @param reduced the result of {@link #reduce} for the children
   */
  @Nullable
  public abstract T merge(@NotNull Supplier<T> own, @NotNull Supplier<T> reduced);

  /**
   * The value of a row with children.
   */
  @Nullable
  public T merge(@NotNull Supplier<T> own, @NotNull List<T> children) {
    return merge(own, () -> reduce(children));
  }

  /**
   * The value of a row without children.
   */
  @Nullable
  public T convert(@NotNull Supplier<T> own) {
    return own.get();
  }

  @NotNull
  @Override
  public AttributeValue<T> loadValue(@NotNull List<AttributeValue<T>> childrenValues, @NotNull AggregateAttributeContext context) {
    AttributeValue<T> self = getSelfValue(context);
    if (self.isError()) return self;
    List<T> children = new ArrayList<>(childrenValues.size());
    for (AttributeValue<T> value : childrenValues) {
      if (value.isError()) return value;
      if (value.isDefined()) children.add(value.getValue());
    }
    Supplier<T> own = self::getValue;
    return AttributeValue.ofNullable(children.isEmpty() ? convert(own) : merge(own, children));
  }
}
