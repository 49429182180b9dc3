package com.almworks.jira.structure.api.util;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * Read access to the parameters of a spec (attribute, column, ...): a JSON-like map whose values are
 * strings, numbers, booleans, lists, nested maps and attribute specs.
 */
public class SpecParams {
  /** The parameter that holds the attribute a spec is built on. */
  public static final String ATTRIBUTE = "attribute";

  @NotNull
  private final Map<String, Object> myParams;

  @SuppressWarnings("unchecked")
  public SpecParams(@Nullable Map<String, ?> params) {
    myParams = params == null ? Collections.emptyMap() : Collections.unmodifiableMap((Map<String, Object>) params);
  }

  @Nullable
  public Object get(String name) {
    return myParams.get(name);
  }

  public boolean has(String name) {
    return myParams.get(name) != null;
  }

  @Nullable
  public String getString(String name) {
    Object value = myParams.get(name);
    return value == null || value instanceof Map || value instanceof Collection ? null : value.toString();
  }

  public boolean getBoolean(String name) {
    Object value = myParams.get(name);
    return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString().trim());
  }

  /** @return the number, or 0 if the parameter is missing or not a number */
  public long getLong(String name) {
    return StructureUtil.lv(myParams.get(name), 0L);
  }

  /** @return the number, or 0 if the parameter is missing or not a number */
  public int getInt(String name) {
    return StructureUtil.iv(myParams.get(name), 0);
  }

  /** @return the nested map as parameters, or null if the parameter is not a map */
  @Nullable
  public SpecParams getObject(String name) {
    Map<String, Object> map = StructureUtil.toMap(myParams.get(name));
    return map == null ? null : new SpecParams(map);
  }

  @NotNull
  public List<String> getStringList(String name) {
    return StructureUtil.getMultiParameter(myParams, name);
  }

  @NotNull
  public List<Long> getLongList(String name) {
    return StructureUtil.getMultiParameterLong(myParams, name);
  }

  /** @return the attribute in the "attribute" parameter, see {@link #getAttributeParameter(String, ValueFormat)} */
  @Nullable
  public <T> AttributeSpec<T> getAttributeParameter(@Nullable ValueFormat<T> format) {
    return getAttributeParameter(ATTRIBUTE, format);
  }

  /**
   * @param format the format to request the attribute in; if null, the attribute's own format
   * @return the attribute spec held in the parameter, as a spec or in its REST form; null if there
   * is no valid one
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public <T> AttributeSpec<T> getAttributeParameter(String name, @Nullable ValueFormat<T> format) {
    Object value = myParams.get(name);
    AttributeSpec<?> spec = null;
    if (value instanceof AttributeSpec) {
      spec = (AttributeSpec<?>) value;
    } else if (value instanceof RestAttributeSpec) {
      spec = RestAttributeSpec.fromRest((RestAttributeSpec) value);
    } else if (value instanceof Map) {
      RestAttributeSpec rest = StructureUtil.fromMap(StructureUtil.toMap(value), RestAttributeSpec.class, StructureUtil.withUnknownPropertiesMapper());
      spec = rest == null ? null : RestAttributeSpec.fromRest(rest);
    }
    if (spec == null) return null;
    return format == null ? (AttributeSpec<T>) spec : spec.as(format);
  }

  @NotNull
  public Map<String, Object> asImmutableMap() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(myParams));
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof SpecParams && myParams.equals(((SpecParams) o).myParams);
  }

  @Override
  public int hashCode() {
    return myParams.hashCode();
  }

  @Override
  public String toString() {
    return myParams.toString();
  }
}
