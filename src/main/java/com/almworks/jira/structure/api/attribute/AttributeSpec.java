/*
 * Holds an immutable key for an attribute: its id, its value format and a parameter map. Equality
 * and hashing cover all three parts, so specs can key maps. The constructor normalizes parameters
 * into an unmodifiable, insertion-ordered copy without null values and wraps it in SpecParams.
 * withParam, replaceParams and as all go back through that constructor, so derived specs get the
 * same normalization.
 */
package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.util.SpecParams;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies an attribute: its id, the format of its values and its parameters. Immutable; two
 * specs are equal when id, format and parameters are equal.
 */
public final class AttributeSpec<T> {
  @NotNull
  private final String myId;
  @NotNull
  private final ValueFormat<T> myFormat;
  @NotNull
  private final Map<String, Object> myParams;
  @NotNull
  private final SpecParams mySpecParams;

  public AttributeSpec(@NotNull String id, @NotNull ValueFormat<T> format) {
    this(id, format, null);
  }

  /**
   * Parameters with a null value are left out.
   */
  public AttributeSpec(@NotNull String id, @NotNull ValueFormat<T> format, @Nullable Map<String, ?> params) {
    myId = id;
    myFormat = format;
    // Null and empty input share one empty map, so a spec built without params equals one built
    // with an empty map.
    if (params == null || params.isEmpty()) {
      myParams = Collections.emptyMap();
    } else {
      Map<String, Object> copy = new LinkedHashMap<>();
      params.forEach((key, value) -> {
        // Skipping nulls here is what lets withParam(name, null) remove a parameter: put stores
        // the null, then this copy drops it. Example: {a=1, b=null} keeps only a=1.
        if (value != null) copy.put(key, value);
      });
      myParams = Collections.unmodifiableMap(copy);
    }
    mySpecParams = new SpecParams(myParams);
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public ValueFormat<T> getFormat() {
    return myFormat;
  }

  @NotNull
  public SpecParams getParams() {
    return mySpecParams;
  }

  /**
   * @return unmodifiable parameters
   */
  @NotNull
  public Map<String, Object> getParamsMap() {
    return myParams;
  }

  public boolean is(@Nullable String id) {
    return myId.equals(id);
  }

  public boolean is(@Nullable ValueFormat<?> format) {
    return myFormat.equals(format);
  }

  /**
   * @return the same attribute requested in another format
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public <X> AttributeSpec<X> as(@NotNull ValueFormat<X> format) {
    // Returns this very spec when the formats are equal, which is why the unchecked cast holds:
    // equal formats have equal value classes.
    return myFormat.equals(format) ? (AttributeSpec<X>) this : new AttributeSpec<>(myId, format, myParams);
  }

  /**
   * @param value the new value, or null to remove the parameter
   */
  @NotNull
  public AttributeSpec<T> withParam(@NotNull String name, @Nullable Object value) {
    Map<String, Object> params = new LinkedHashMap<>(myParams);
    params.put(name, value);
    return new AttributeSpec<>(myId, myFormat, params);
  }

  @NotNull
  public AttributeSpec<T> replaceParams(@Nullable Map<String, ?> params) {
    return new AttributeSpec<>(myId, myFormat, params);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeSpec)) return false;
    AttributeSpec<?> that = (AttributeSpec<?>) o;
    // Params are compared as maps, so two specs whose params were added in different orders are
    // still equal.
    return myId.equals(that.myId) && myFormat.equals(that.myFormat) && myParams.equals(that.myParams);
  }

  @Override
  public int hashCode() {
    return (myId.hashCode() * 31 + myFormat.hashCode()) * 31 + myParams.hashCode();
  }

  @Override
  public String toString() {
    // Example: id sum, format number and params {distinct=true} give sum:number{distinct=true};
    // without params, sum:number.
    return myParams.isEmpty() ? myId + ":" + myFormat : myId + ":" + myFormat + myParams;
  }
}
