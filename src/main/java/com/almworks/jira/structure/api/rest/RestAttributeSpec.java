/*
 * Converts attribute specs to and from their REST form. toRest walks the parameters recursively,
 * turning nested specs into REST forms and copying maps and collections. fromRest looks the format
 * id up in a fixed table of known formats and passes rest.params to the AttributeSpec constructor
 * as they are. The table is filled once in the static block, so a format missing from that list
 * can never be read back.
 */
package com.almworks.jira.structure.api.rest;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import java.util.*;

/**
 * REST form of an attribute spec: its id, the id of its format and its parameters. Attribute specs
 * nested in the parameters take this form too.
 */
@XmlRootElement
public class RestAttributeSpec {
  /**
   * Maps a format id to its format; only the formats listed in the static block below can be found
   * by fromRest.
   */
  private static final Map<String, ValueFormat<?>> FORMATS = new HashMap<>();

  static {
    for (ValueFormat<?> format : Arrays.asList(ValueFormat.TEXT, ValueFormat.HTML, ValueFormat.NUMBER, ValueFormat.DURATION,
      ValueFormat.TIME, ValueFormat.BOOLEAN, ValueFormat.ORDER, ValueFormat.JSON_OBJECT, ValueFormat.ANY,
      CoreAttributeSpecs.Format.USER, CoreAttributeSpecs.Format.PROJECT, CoreAttributeSpecs.Format.ISSUETYPE,
      CoreAttributeSpecs.Format.STATUS, CoreAttributeSpecs.Format.PRIORITY))
    {
      FORMATS.put(format.getId(), format);
    }
  }

  @XmlElement public String id;
  @XmlElement public String format;
  @XmlElement public Map<String, Object> params;

  @Nullable
  public static RestAttributeSpec toRest(@Nullable AttributeSpec<?> spec) {
    if (spec == null) return null;
    RestAttributeSpec r = new RestAttributeSpec();
    r.id = spec.getId();
    r.format = spec.getFormat().getId();
    Map<String, Object> params = spec.getParamsMap();
    // An empty parameter map is stored as null, so equals and toString treat it like a spec
    // without parameters.
    r.params = params.isEmpty() ? null : toRestParams(params);
    return r;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> toRestParams(Map<String, ?> params) {
    // A LinkedHashMap keeps the parameters in the order the spec gives them.
    Map<String, Object> r = new LinkedHashMap<>();
    params.forEach((key, value) -> r.put(key, toRestValue(value)));
    return r;
  }

  private static Object toRestValue(Object value) {
    // A nested spec becomes a RestAttributeSpec, and toRest and toRestValue call each other to any
    // depth of maps and collections.
    if (value instanceof AttributeSpec) return toRest((AttributeSpec<?>) value);
    if (value instanceof Map) {
      // Keys are turned into strings with String.valueOf, so an Integer key 5 becomes "5".
      Map<String, Object> r = new LinkedHashMap<>();
      ((Map<?, ?>) value).forEach((key, v) -> r.put(String.valueOf(key), toRestValue(v)));
      return r;
    }
    if (value instanceof Collection) {
      // Any collection, a set included, comes out as a list in its iteration order.
      List<Object> r = new ArrayList<>();
      for (Object v : (Collection<?>) value) r.add(toRestValue(v));
      return r;
    }
    // All other values, such as strings and numbers, are returned unchanged.
    return value;
  }

  /** @return the spec, or null if the REST form has no id or an unknown format */
  @Nullable
  public static AttributeSpec<?> fromRest(@Nullable RestAttributeSpec rest) {
    // A null or empty id gives null; a null format also gives null, because HashMap.get(null)
    // finds no entry here.
    if (rest == null || rest.id == null || rest.id.isEmpty()) return null;
    ValueFormat<?> format = FORMATS.get(rest.format);
    return format == null ? null : new AttributeSpec<>(rest.id, format, rest.params);
  }

  /** @throws IllegalArgumentException if the REST form is not a valid spec */
  @NotNull
  public static AttributeSpec<?> fromRestNotNull(@Nullable RestAttributeSpec rest) {
    AttributeSpec<?> spec = fromRest(rest);
    // The message uses toString of the REST form, which prints "null" when rest itself is null.
    if (spec == null) throw new IllegalArgumentException("invalid attribute spec " + rest);
    return spec;
  }

  /** @throws IllegalArgumentException if any of the REST forms is not a valid spec */
  @NotNull
  public static List<AttributeSpec<?>> fromRestCollection(@Nullable Collection<RestAttributeSpec> rest) {
    List<AttributeSpec<?>> r = new ArrayList<>();
    if (rest != null) {
      // One invalid entry fails the whole collection; a null collection gives an empty list.
      for (RestAttributeSpec spec : rest) r.add(fromRestNotNull(spec));
    }
    return r;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RestAttributeSpec)) return false;
    RestAttributeSpec that = (RestAttributeSpec) o;
    // params is compared with Map.equals, so nested values are compared by their own equals.
    return Objects.equals(id, that.id) && Objects.equals(format, that.format) && Objects.equals(params, that.params);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, format, params);
  }

  @Override
  public String toString() {
    // The parameters are appended only when present.
    return id + ":" + format + (params == null ? "" : params.toString());
  }
}
