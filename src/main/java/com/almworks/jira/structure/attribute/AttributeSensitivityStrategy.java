/*
 * Maps an attribute spec to its sensitivity level, declared never null.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import org.jetbrains.annotations.NotNull;

public interface AttributeSensitivityStrategy {
  @NotNull
  AttributeSensitivity getSensitivity(@NotNull AttributeSpec<?> spec);
}
