package com.almworks.jira.structure.api.property;

import com.almworks.jira.structure.api.util.StructureUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * String properties of structures, kept in the database.
 */
public interface StructurePropertyService {
  String getString(long structureId, @NotNull String key, @Nullable String defaultValue);

  /** Stores the value; null removes the property. */
  void setValue(long structureId, @NotNull String key, @Nullable String value);

  /** @return the value as a number; the default if it is missing or not a number */
  default long getLong(long structureId, @NotNull String key, long defaultValue) {
    String value = getString(structureId, key, null);
    return StructureUtil.lv(value, defaultValue);
  }

  default void setValue(long structureId, @NotNull String key, long value) {
    setValue(structureId, key, String.valueOf(value));
  }

  @NotNull
  Set<String> getAllKeys(long structureId);

  void removeAllProperties(long structureId);
}
