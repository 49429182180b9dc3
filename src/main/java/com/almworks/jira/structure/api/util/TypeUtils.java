/*
 * Replaces a null with an empty string or with a default the caller gives; non-null values come
 * back unchanged.
 */
package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Null-replacing helpers.
 */
public class TypeUtils {
  @NotNull
  public static String nn(@Nullable String s) {
    return s == null ? "" : s;
  }

  public static <T> T nnv(@Nullable T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }
}
