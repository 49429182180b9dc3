package com.almworks.structure.commons.treecustomfield;

import com.almworks.structure.commons.util.CommonHacks;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Reads the values of the tree custom fields of the Tree Custom Field app.
 */
public class TreeCustomFieldIntegration {
  /**
   * @return the name of the tree node that the value holds, or the names of the nodes of a
   * many-node value joined with commas, or null
   */
  @Nullable
  public String getName(@Nullable Object value) {
    if (value == null) return null;
    if (value instanceof Collection) {
      return ((Collection<?>) value).stream().map(this::getName).filter(s -> s != null).collect(Collectors.joining(", "));
    }
    try {
      Object name = CommonHacks.callMethod(value, "getName");
      return name == null ? null : name.toString();
    } catch (Exception e) {
      return value.toString();
    }
  }
}
