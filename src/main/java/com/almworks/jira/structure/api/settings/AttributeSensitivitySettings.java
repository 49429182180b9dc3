package com.almworks.jira.structure.api.settings;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

/**
 * The attribute sensitivity mode and the attributes exempted from it.
 */
public interface AttributeSensitivitySettings {
  @NotNull
  AttributeSensitivityMode getSensitivityMode();

  @NotNull
  Set<AttributeSpec<?>> getNonSensitiveAttributes();
}
