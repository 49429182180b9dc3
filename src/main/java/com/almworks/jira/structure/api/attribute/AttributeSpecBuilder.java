package com.almworks.jira.structure.api.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an {@link AttributeSpec}, mostly to fill in its parameters:
 * {@code AttributeSpecBuilder.create("sum", ValueFormat.NUMBER).params().setAttribute(spec).set("distinct", true).build()}.
 */
public class AttributeSpecBuilder<T> {
  @NotNull
  private final String myId;
  @NotNull
  private final ValueFormat<T> myFormat;
  @NotNull
  private final Map<String, Object> myParams;

  private AttributeSpecBuilder(@NotNull String id, @NotNull ValueFormat<T> format, @Nullable Map<String, ?> params) {
    myId = id;
    myFormat = format;
    myParams = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
  }

  @NotNull
  public static <T> AttributeSpecBuilder<T> create(@NotNull String id, @NotNull ValueFormat<T> format) {
    return new AttributeSpecBuilder<>(id, format, null);
  }

  @NotNull
  public static <T> AttributeSpecBuilder<T> create(@NotNull String id, @NotNull ValueFormat<T> format,
    @Nullable Map<String, ?> params)
  {
    return new AttributeSpecBuilder<>(id, format, params);
  }

  /**
   * Starts from a copy of the spec. The builder is raw, so that the caller may type the built spec
   * as it needs, as with a spec whose format is parameterized.
   */
  @NotNull
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static AttributeSpecBuilder create(@NotNull AttributeSpec<?> spec) {
    return new AttributeSpecBuilder(spec.getId(), spec.getFormat(), spec.getParamsMap());
  }

  @NotNull
  public ParamsBuilder<T> params() {
    return new ParamsBuilder<>(this, myParams);
  }

  @NotNull
  public AttributeSpec<T> build() {
    return new AttributeSpec<>(myId, myFormat, myParams);
  }

  /**
   * Sets parameters of the spec being built, or of a map nested in its parameters.
   */
  public static class ParamsBuilder<T> {
    @NotNull
    private final AttributeSpecBuilder<T> myBuilder;
    @NotNull
    private final Map<String, Object> myParams;

    private ParamsBuilder(@NotNull AttributeSpecBuilder<T> builder, @NotNull Map<String, Object> params) {
      myBuilder = builder;
      myParams = params;
    }

    /**
     * @param value the value, or null to remove the parameter
     */
    @NotNull
    public ParamsBuilder<T> set(@NotNull String name, @Nullable Object value) {
      if (value == null) {
        myParams.remove(name);
      } else {
        myParams.put(name, value);
      }
      return this;
    }

    /**
     * Sets the attribute that the spec is built on, see {@code SpecParams.getAttributeParameter}.
     */
    @NotNull
    public ParamsBuilder<T> setAttribute(@Nullable AttributeSpec<?> attribute) {
      return set("attribute", attribute);
    }

    /**
     * @return a builder for the map nested under the name, created if it is not a map yet
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public ParamsBuilder<T> object(@NotNull String name) {
      Object value = myParams.get(name);
      Map<String, Object> nested;
      if (value instanceof Map) {
        nested = new LinkedHashMap<>((Map<String, Object>) value);
      } else {
        nested = new LinkedHashMap<>();
      }
      myParams.put(name, nested);
      return new ParamsBuilder<>(myBuilder, nested);
    }

    @NotNull
    public ParamsBuilder<T> copyFrom(@NotNull Map<String, ?> params) {
      params.forEach(this::set);
      return this;
    }

    @NotNull
    public AttributeSpec<T> build() {
      return myBuilder.build();
    }
  }
}
