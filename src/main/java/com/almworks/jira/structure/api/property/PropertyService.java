package com.almworks.jira.structure.api.property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Global string properties of the plug-in, kept in the database.
 */
public interface PropertyService {
  String getString(@NotNull String key, @Nullable String defaultValue);

  boolean getBoolean(@NotNull String key, boolean defaultValue);

  long getLong(@NotNull String key, long defaultValue);

  /** Drops the cached value, so the next read goes to the database. */
  void invalidate(@NotNull String key);

  /** Stores the value; null or empty removes the property. */
  void set(@NotNull String key, @Nullable String value);

  void set(@NotNull String key, boolean value);

  void set(@NotNull String key, long value);

  void remove(@NotNull String key);
}
